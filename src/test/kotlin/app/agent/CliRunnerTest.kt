/*
 * Runs real shell commands through CliRunner and DefaultProcessRunner to check what each returns:
 * stdout lines, stdin delivery, stderr, exit codes, environment filtering, and the error codes for
 * a missing command, a timeout and a stop. The run helper sends the same stdin text each time and
 * collects stdout lines through the callback, then pairs them with the result.
 */
package app.agent

import com.altatix.process.ProcessSpec
import java.nio.file.Path
import java.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CliRunnerTest {
    @TempDir lateinit var dir: Path

    /**
     * runBlocking lets these non-suspending tests call the suspending run, and isStopped defaults
     * to never stopping.
     */
    private fun run(timeout: Duration, vararg args: String, isStopped: () -> Boolean = { false }, env: Map<String, String> = emptyMap()): Pair<CliRunner.RunResult, List<String>> = runBlocking {
        val lines = mutableListOf<String>()
        CliRunner(timeout).run(args.toList(), "from stdin\n", dir.resolve("work"), isStopped, env) { lines += it } to lines
    }

    @Test
    fun `stdout lines, stdin, stderr tail, exit code and the stripped environment`() {
        // The script echoes stdin, prints X and two Claude variables, writes to stderr and exits
        // with 3.
        val (result, lines) = run(
            Duration.ofSeconds(20), "sh", "-c", "cat; echo \"\$X/\$CLAUDECODE/\$CLAUDE_CODE_Z\"; echo oops >&2; exit 3",
            env = mapOf("X" to "kept", "CLAUDECODE" to "1", "CLAUDE_CODE_Z" to "1"),
        )
        // X passes through, but CLAUDECODE and the CLAUDE_CODE_ variable arrive empty, so the
        // runner removes them from the child's environment.
        assertEquals(listOf("from stdin", "kept//"), lines)
        assertEquals(3, result.exitCode)
        // output holds the stderr text, not stdout.
        assertEquals("oops\n", result.output)
    }

    @Test
    fun `a missing command, a silent one and a stop each fail with their own code`() {
        assertEquals("AI_CLI_NOT_FOUND", assertThrows<AiException> { run(Duration.ofSeconds(5), dir.resolve("nothing-here").toString()) }.code)

        val started = System.nanoTime()
        // Half a second with no output ends the 30-second sleep as a retryable AI_TIMEOUT.
        val stalled = assertThrows<AiException> { run(Duration.ofMillis(500), "sh", "-c", "sleep 30") }
        assertEquals("AI_TIMEOUT", stalled.code)
        assertTrue(stalled.retryable)

        val stopAt = System.currentTimeMillis() + 500
        // The 60-second timeout is long enough that only the stop check, which turns true after
        // half a second, can end this run.
        val stopped = assertThrows<AiException> { run(Duration.ofSeconds(60), "sh", "-c", "sleep 30", isStopped = { System.currentTimeMillis() > stopAt }) }
        assertEquals("AI_STOPPED", stopped.code)
        // Both sleeps were ended rather than waited out.
        assertTrue(System.nanoTime() - started < 15_000_000_000L)
    }

    @Test
    fun `execute keeps stdout up to its limit and says how much it dropped`() = runBlocking {
        val runner = DefaultProcessRunner()
        // Only stdout goes into output, so b, written to stderr, is absent.
        val small = runner.execute(ProcessSpec(listOf("sh", "-c", "echo a; echo b >&2")), 10.seconds)
        assertEquals(0, small.exitCode)
        assertEquals("a\n", small.output)
        assertEquals(0L, small.dropped)

        // The command prints a, then two million x characters and a newline. output keeps just a,
        // and dropped counts the rest: 2,000,000 + 1 = 2,000,001.
        val big = runner.execute(ProcessSpec(listOf("sh", "-c", "echo a; head -c 2000000 /dev/zero | tr '\\0' x; echo")), 10.seconds)
        assertEquals("a\n", big.output)
        assertEquals(2_000_001L, big.dropped)

        // A silent process past its 300 ms limit throws ProcessErrors.Stalled, not an AiException.
        assertThrows<ProcessErrors.Stalled> { runner.execute(ProcessSpec(listOf("sleep", "30")), 300.milliseconds) }
        // Ends the body with Unit so the test method returns Unit, as JUnit requires.
        Unit
    }
}
