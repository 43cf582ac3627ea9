/*
 * Checks AcpSession against agents played by sh scripts that exchange JSON-RPC lines over stdin
 * and stdout. Each script answers initialize with id 1 and session/new with id 2, then runs its
 * own turn, so the prompt is request 3. One test has the agent send requests of its own and writes
 * the session's replies to a file. The other leaves the prompt unanswered until the timeout ends
 * it.
 */
package app.agent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class AcpSessionTest {
    @TempDir lateinit var dir: Path

    /** An agent played by a shell script that answers initialize and session/new, then runs [turn]. */
    private fun session(turn: String, timeoutSeconds: Long = 10) = AcpSession(
        listOf("sh", "-c", """read l; echo '{"jsonrpc":"2.0","id":1,"result":{}}'
            |read l; echo '{"jsonrpc":"2.0","id":2,"result":{"sessionId":"s1"}}'
            |read l; $turn""".trimMargin()),
        dir, System.getenv(), TimeUnit.SECONDS.toNanos(timeoutSeconds), onText = {},
    )

    @Test
    fun `the agent's permission request is refused and an unknown request gets an error`() {
        // The agent sends a permission request with the string id p1 and then a method the session
        // does not serve. It reads the two replies into the file answers, streams ok and only then
        // ends the turn under id 3.
        val answer = session(
            """echo '{"jsonrpc":"2.0","id":"p1","method":"session/request_permission","params":{"options":[{"optionId":"yes","kind":"allow_once"},{"optionId":"no","kind":"reject_once"}]}}'
              |echo '{"jsonrpc":"2.0","id":7,"method":"fs/write_text_file","params":{}}'
              |read a; read b; printf '%s\n%s\n' "${'$'}a" "${'$'}b" > answers
              |echo '{"jsonrpc":"2.0","method":"session/update","params":{"update":{"sessionUpdate":"agent_message_chunk","content":{"type":"text","text":"ok"}}}}'
              |echo '{"jsonrpc":"2.0","id":3,"result":{"stopReason":"end_turn"}}'""".trimMargin(),
        ).ask("", "hi", "default") { false }
        assertEquals("ok", answer.text)
        // The replies appear in the order they were read. The permission reply picks the
        // reject_once option no, and the unknown method gets JSON-RPC error -32601 (method not
        // found) under its id 7.
        val (permission, unknown) = Files.readAllLines(dir.resolve("answers")).map { JsonSupport.mapper.readTree(it) }
        assertEquals("p1", permission.path("id").asString(""))
        assertEquals("no", permission.path("result").path("outcome").path("optionId").asString(""))
        assertEquals(7 to -32601, unknown.path("id").asInt() to unknown.path("error").path("code").asInt())
    }

    @Test
    fun `a prompt that is not answered in time ends the session`() {
        // The script sleeps 10 s against a 2 s limit, so ask throws a TimeoutException whose
        // message states the limit.
        val late = assertThrows<TimeoutException> {
            session("sleep 10", timeoutSeconds = 2).ask("", "hi", "default") { false }
        }
        assertEquals("session/prompt timed out after 2 s", late.message)
    }
}
