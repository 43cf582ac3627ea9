package app.agent

import com.altatix.ai.provider.acp.AcpAnswer
import tools.jackson.databind.JsonNode
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A JSON-RPC error an ACP agent answered [method] with. The agent's [code] and text are kept;
 * the exception's message names the method as well.
 */
class AcpRpcException(
    val code: Int,
    message: String,
    val method: String,
) : RuntimeException("$method failed ($code): $message") {

    /** The agent wants a sign-in first: the protocol's own code, or a message that says so. */
    fun isAuthRequired(): Boolean =
        code == AUTH_REQUIRED || message.orEmpty().lowercase().contains("authenticat")

    private companion object {
        /** The Agent Client Protocol's "authentication required" error code. */
        const val AUTH_REQUIRED = -32000
    }
}

/**
 * One question to a local agent over the Agent Client Protocol: it starts [command] in [cwd],
 * opens a session there, sends one prompt and collects the agent's reply. Each piece of reply
 * text goes to [onText] as it arrives. The whole exchange gets [timeoutNanos].
 *
 * The session is read-only: the agent's permission requests are refused, and any other request
 * it makes is answered with a JSON-RPC error.
 */
internal class AcpSession(
    private val command: List<String>,
    private val cwd: Path,
    private val env: Map<String, String>,
    private val timeoutNanos: Long,
    private val onText: (String) -> Unit,
) {
    private val text = StringBuffer()

    private lateinit var rpc: RpcClient

    /**
     * Asks [prompt] with [system] before it, under [model] unless it is "default" (the agent's
     * own choice). Throws [AcpRpcException] when the agent answers with an error, an
     * [AiException] AI_STOPPED when [isCancelled] turns true, and a [TimeoutException] when the
     * time runs out.
     */
    fun ask(system: String, prompt: String, model: String, isCancelled: () -> Boolean): AcpAnswer {
        val deadline = System.nanoTime() + timeoutNanos
        rpc = RpcClient(command, cwd, env, Listener()) { _, message ->
            IOException("${command.first()} ended: $message")
        }
        rpc.use { client ->
            client.call(
                "initialize",
                mapOf(
                    "protocolVersion" to 1,
                    // No file or terminal access is offered: the agent works on its own.
                    "clientCapabilities" to mapOf(
                        "fs" to mapOf("readTextFile" to false, "writeTextFile" to false),
                        "terminal" to false,
                    ),
                ),
                secondsLeft(deadline),
            )
            val session = client.call(
                "session/new",
                mapOf("cwd" to cwd.toAbsolutePath().toString(), "mcpServers" to emptyList<Any>()),
                secondsLeft(deadline),
            )
            val sessionId = session.path("sessionId").asString("")
            var agentModel = session.path("models").path("currentModelId").asString("").ifBlank { null }
            if (model != "default") {
                client.call(
                    "session/set_model",
                    mapOf("sessionId" to sessionId, "modelId" to model),
                    secondsLeft(deadline),
                )
                agentModel = model
            }
            val blocks = listOf(system, prompt)
                .filter { it.isNotBlank() }
                .map { mapOf("type" to "text", "text" to it) }
            val reply = client.request("session/prompt", mapOf("sessionId" to sessionId, "prompt" to blocks))
            val result = await(reply, deadline, isCancelled) {
                client.notify("session/cancel", mapOf("sessionId" to sessionId))
            }
            // Usage comes only from agents that report it with the end of the turn.
            val usage = result.path("usage")
            return AcpAnswer(
                text = text.toString(),
                model = agentModel,
                input = usage.path("inputTokens").asLong(0),
                output = usage.path("outputTokens").asLong(0),
                cached = usage.path("cachedReadTokens").asLong(0),
                cut = result.path("stopReason").asString("") == "max_tokens",
            )
        }
    }

    /**
     * Waits for [reply], looking at [isCancelled] and the clock every [POLL_NANOS]. On a stop,
     * [onStop] tells the agent before AI_STOPPED is thrown.
     */
    private fun await(
        reply: CompletableFuture<JsonNode>, deadline: Long, isCancelled: () -> Boolean, onStop: () -> Unit,
    ): JsonNode {
        while (true) {
            if (isCancelled()) {
                onStop()
                throw AiException("AI_STOPPED", "Stopped.")
            }
            val left = deadline - System.nanoTime()
            if (left <= 0) {
                reply.cancel(false)
                throw TimeoutException(
                    "session/prompt timed out after ${TimeUnit.NANOSECONDS.toSeconds(timeoutNanos)} s",
                )
            }
            try {
                return reply[minOf(left, POLL_NANOS), TimeUnit.NANOSECONDS]
            } catch (_: TimeoutException) {
                // Not answered yet: look at the stop flag and the clock again.
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
    }

    /** What is left of the time, in whole seconds and at least one. */
    private fun secondsLeft(deadline: Long): Long =
        maxOf(1L, TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime()))

    /** Takes what the agent sends on its own: session updates and requests to us. */
    private inner class Listener : ToolEventListener {
        /** A request from the agent, answered by its [id]. */
        override fun onRequest(id: JsonNode, method: String, params: JsonNode) {
            if (method != "session/request_permission") {
                rpc.sendError(id, "Method not found: $method")
                return
            }
            // Refused: the agent's own reject option is picked, or the request is cancelled.
            val reject = params.path("options")
                .firstOrNull { it.path("kind").asString("").startsWith("reject") }
                ?.path("optionId")?.asString("")
            val outcome = if (reject != null) {
                mapOf("outcome" to "selected", "optionId" to reject)
            } else {
                mapOf("outcome" to "cancelled")
            }
            rpc.sendResult(id, mapOf("outcome" to outcome))
        }

        /** A notification: only the agent's message text is kept. */
        override fun onNotification(method: String, params: JsonNode) {
            if (method != "session/update") return
            val update = params.path("update")
            if (update.path("sessionUpdate").asString("") != "agent_message_chunk") return
            val content = update.path("content")
            if (content.path("type").asString("") != "text") return
            val chunk = content.path("text").asString("")
            text.append(chunk)
            onText(chunk)
        }

        /** The agent ended: RpcClient has already failed the pending requests with the error built for it. */
        override fun onExit(status: Int, message: String) = Unit
    }

    private companion object {
        /** How often the stop flag is looked at while the agent works. */
        val POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(100)
    }
}
