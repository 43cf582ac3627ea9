package app.agent

import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * A JSON-RPC 2.0 client over [CliProcess], working in both directions:
 * requests with `id`, responses, and `method`-only notifications.
 *
 * Incoming requests and notifications are forwarded to [listener]; incoming
 * responses complete the matching pending future. When the link fails,
 * [errorFactory] builds the exception every pending request fails with.
 */
internal class RpcClient(
    command: List<String>,
    workingDirectory: Path,
    environment: Map<String, String>,
    private val listener: ToolEventListener,
    private val errorFactory: (status: Int, message: String) -> Exception,
) : AutoCloseable {
    private val idCounter = AtomicLong()
    private val pending = ConcurrentHashMap<Long, PendingRequest>()
    private val transport =
        CliProcess(
            command = command,
            dir = workingDirectory,
            env = environment,
            onLine = ::handleIncoming,
            onExit = ::failAll,
        )

    val isOpen: Boolean get() = transport.isAlive

    /**
     * Sends a JSON-RPC request and waits for its result (or error), up to
     * [timeoutSeconds]. Failures are thrown as the exception the pending request
     * failed with: [AcpRpcException] for JSON-RPC errors, or the [errorFactory]
     * result if the link dies. A [TimeoutException] is thrown if no answer arrives
     * in time.
     */
    fun call(method: String, params: Any?, timeoutSeconds: Long = 60): JsonNode {
        // The pending entry is registered inside request(), so the timeout below starts only after
        // the message has been sent.
        val future = request(method, params)
        try {
            return future[timeoutSeconds, TimeUnit.SECONDS]
        } catch (_: TimeoutException) {
            // Cancelling completes the future, so the whenComplete hook drops the id and a late
            // response is ignored.
            future.cancel(false)
            throw TimeoutException("$method timed out after $timeoutSeconds s with no answer")
        } catch (e: ExecutionException) {
            // Re-throw the original failure (an AcpRpcException or the errorFactory result)
            // rather than losing it in an ExecutionException wrapper.
            throw e.cause ?: e
        }
    }

    /**
     * Sends a JSON-RPC request and returns the [CompletableFuture] for its result,
     * so a caller can cancel it.
     */
    fun request(method: String, params: Any?): CompletableFuture<JsonNode> {
        // Ids start at 1 and never repeat within a client.
        val id = idCounter.incrementAndGet()
        val future = CompletableFuture<JsonNode>()
        // Registered before sending, so a response that arrives before send() returns still finds
        // its entry.
        pending[id] = PendingRequest(method, future)
        // Runs on any completion, including error and cancel, so pending never keeps a finished
        // request.
        future.whenComplete { _, _ -> pending.remove(id) }
        transport.send(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))
        return future
    }

    /** Sends a notification (no `id`, no response expected). */
    fun notify(method: String, params: Any?) {
        transport.send(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params))
    }

    /** Answers a request the agent sent *to us*. */
    fun sendResult(id: JsonNode, result: Any?) {
        transport.send(mapOf("jsonrpc" to "2.0", "id" to idOf(id), "result" to result))
    }

    /** Answers a request we did not recognize with a JSON-RPC error. */
    fun sendError(id: JsonNode, message: String, code: Int = -32601) {
        transport.send(
            mapOf(
                "jsonrpc" to "2.0",
                "id" to idOf(id),
                "error" to mapOf("code" to code, "message" to message),
            ),
        )
    }

    override fun close() = transport.close()

    /**
     * Numeric ids are echoed back as numbers, all others as text, so the agent can match the
     * reply.
     */
    private fun idOf(node: JsonNode): Any = if (node.isNumber) node.asLong() else node.asString("")

    /** Routes one incoming JSON-RPC message: a response, a request from the agent, or a notification. */
    private fun handleIncoming(raw: String) {
        val message = JsonSupport.mapper.readTree(raw)
        // Arrays, such as JSON-RPC batches, and bare values are dropped without reply.
        if (!message.isObject) return
        val method = message.path("method").asString("")
        val id = message.path("id")
        // True for any message carrying a non-null id, whether response or request.
        val hasId = !id.isMissingNode && !id.isNull
        when {
            // A response: no method. Complete the matching request.
            method.isEmpty() && hasId -> completeRequest(id, message)
            // A request the agent sent to us: route it so it can be answered.
            hasId -> listener.onRequest(id, method, message.path("params"))
            // A notification from the agent.
            method.isNotEmpty() -> listener.onNotification(method, message.path("params"))
        }
    }

    private fun completeRequest(id: JsonNode, response: JsonNode) {
        // Ids that are missing or not numeric map to -1, which no request uses, so the message is
        // ignored.
        val request = pending[id.asLong(-1)] ?: return
        val error = response.path("error")
        if (!error.isMissingNode && !error.isNull) {
            request.future.completeExceptionally(
                AcpRpcException(error.path("code").asInt(0), error.path("message").asString("refused"), request.method),
            )
        } else {
            request.future.complete(response.path("result"))
        }
    }

    /** Fails every in-flight request and notifies the listener with a status. */
    private fun failAll(status: Int, message: String) {
        // One exception instance is shared by every failed request.
        val error = errorFactory(status, message)
        // Completing removes entries from pending during this loop; ConcurrentHashMap iteration
        // tolerates that.
        pending.values.forEach { it.future.completeExceptionally(error) }
        listener.onExit(status, message)
    }

    private class PendingRequest(
        val method: String,
        val future: CompletableFuture<JsonNode>,
    )
}
