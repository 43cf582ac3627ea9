/*
 * Drives RpcClient against a child process run by sh -c, whose script reads one request line at a
 * time and answers with a fixed JSON-RPC line. This lets the tests check how the client matches
 * answers to calls without a real agent. The listener ignores every request, notification and
 * exit. The lambda passed last builds the exception that a pending call fails with when the
 * process ends.
 */
package app.agent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tools.jackson.databind.JsonNode
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeoutException

class RpcClientTest {
    /**
     * Ignores all events, since these tests look only at what each call returns or throws.
     */
    private val listener = object : ToolEventListener {
        override fun onRequest(id: JsonNode, method: String, params: JsonNode) = Unit
        override fun onNotification(method: String, params: JsonNode) = Unit
        override fun onExit(status: Int, message: String) = Unit
    }

    /** An agent played by a shell script: it reads requests as lines and prints its answers. */
    private fun agent(script: String) =
        RpcClient(listOf("sh", "-c", script), Path.of("."), System.getenv(), listener) { status, message ->
            IOException("agent ended ($status): $message")
        }

    @Test
    fun `an error answer and the agent's end fail the call with their own exceptions`() {
        agent(
            """read l; echo '{"jsonrpc":"2.0","id":1,"error":{"code":-32000,"message":"Authentication required"}}'
              |read l; echo 'not signed in' >&2; exit 3""".trimMargin(),
        ).use { rpc ->
            val refused = assertThrows<AcpRpcException> { rpc.call("session/new", mapOf("cwd" to "/"), 5) }
            // The error object's code and the called method are carried on the exception, and this
            // error counts as auth-required.
            assertEquals(-32000, refused.code)
            assertEquals("session/new", refused.method)
            assertTrue(refused.isAuthRequired())

            // The script writes to stderr and exits 3 while this call waits, and the factory's
            // exception carries that status and text.
            val ended = assertThrows<IOException> { rpc.call("session/prompt", null, 5) }
            assertEquals("agent ended (3): not signed in", ended.message)
        }
    }

    @Test
    fun `an answer that comes too late is dropped and the next call gets its own`() {
        agent(
            """read l; sleep 2; echo '{"jsonrpc":"2.0","id":1,"result":"late"}'
              |read l; echo '{"jsonrpc":"2.0","id":2,"result":"second"}'; sleep 5""".trimMargin(),
        ).use { rpc ->
            val timeout = assertThrows<TimeoutException> { rpc.call("initialize", null, 1) }
            // With a 1 s limit and a 2 s sleep in the script, the call gives up before its answer
            // arrives.
            assertEquals("initialize timed out after 1 s with no answer", timeout.message)
            // The late answer for id 1 arrives while this call waits and is discarded, so only id
            // 2 answers it; the trailing sleep keeps the process alive so no exit fails the call.
            assertEquals("second", rpc.call("session/new", null, 5).asString(""))
        }
    }
}
