package app.agent;

import tools.jackson.databind.JsonNode;

/**
 * Receives the requests and notifications the agent sends, and the end of its link.
 */
public interface ToolEventListener {

	/**
	 * Called for a request from the agent, to be answered by its id.
	 *
	 * @param id     JSON-RPC id of the request
	 * @param method method of the request
	 * @param params JSON parameters of the request
	 */
	void onRequest(JsonNode id, String method, JsonNode params);

	/**
	 * Called for a notification from the agent.
	 *
	 * @param method method of the notification
	 * @param params JSON parameters of the notification
	 */
	void onNotification(String method, JsonNode params);

	/**
	 * Called when the agent's link ends.
	 *
	 * @param status  exit status of the agent's process
	 * @param message the last of what it wrote to stderr
	 */
	void onExit(int status, String message);
}
