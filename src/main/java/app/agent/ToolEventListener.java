package app.agent;

import tools.jackson.databind.JsonNode;

/**
 * Receives tool-call events and status updates from the agent.
 */
public interface ToolEventListener {

	/**
	 * Called with the outcome of a tool call.
	 *
	 * @param args     JSON arguments of the call
	 * @param toolName name of the tool
	 * @param result   JSON result of the call
	 */
	void onToolResult(JsonNode args, String toolName, JsonNode result);

	/**
	 * Called for a tool call with its arguments.
	 *
	 * @param toolName name of the tool
	 * @param args     JSON arguments of the call
	 */
	void onToolCall(String toolName, JsonNode args);

	/**
	 * Short status update.
	 *
	 * @param code    status code
	 * @param message status text
	 */
	void onStatus(int code, String message);
}
