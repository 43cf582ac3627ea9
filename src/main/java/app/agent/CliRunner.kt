/*
 * Runs an external command line as a coroutine, sending stdout lines to a callback as they arrive
 * and keeping a capped tail of stderr. The process runs in an async child of a supervisor scope,
 * while a second child polls the stop callback and cancels the first when it returns true.
 * Cancellation, stall and not-found errors from the runner become AiException codes, and the
 * polling child is cancelled once the run ends.
 */
package app.agent

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope

class CliRunner(
    private val timeout: Duration,
    private val runner: ProcessRunner = DefaultProcessRunner(),
) {
    /**
     * Streams stdout lines to [onLine] and keeps up to about 16,000 characters
     * of stderr for [RunResult.output]. Polls [isStopped] and cancels the run
     * once it returns true.
     */
    suspend fun run(
        args: List<String>,
        input: String,
        dir: Path,
        isStopped: () -> Boolean,
        env: Map<String, String>,
        onLine: (String) -> Unit,
    ): RunResult = supervisorScope {
        // Checked before the directory and process are created, so a run stopped in advance starts
        // nothing.
        if (isStopped()) throw AiException("AI_STOPPED", "Stopped.")
        runInterruptible(Dispatchers.IO) { Files.createDirectories(dir) }

        val spec = ProcessSpec(
            command = args,
            directory = dir,
            env = env,
            stripEnvKeys = ENV_KEYS,
            stripEnvPrefixes = ENV_PREFIXES,
        )

        // Written only from the runner's line callback. The length is checked before appending, so
        // the tail can exceed 16,000 characters by one line.
        val tail = StringBuilder()

        val runDeferred = async {
            runner.run(spec, idleTimeout = timeout.toKotlinDuration(), stdin = input) { line ->
                if (!line.error) {
                    onLine(line.text)
                } else if (tail.length < 16_000) {
                    tail.append(line.text).append('\n')
                }
            }
        }

        val reaper = launch(Dispatchers.Default) {
            // With a 200 ms poll, a stop can be noticed up to about 200 ms late.
            while (!isStopped()) delay(STOP_POLL_INTERVAL)
            runDeferred.cancel()
        }

        try {
            val result = runDeferred.await()
            return@supervisorScope RunResult(result, tail.toString())
        } catch (e: CancellationException) {
            // Cancellation while the stop callback is false, such as the caller's own
            // cancellation, is rethrown unchanged.
            if (isStopped()) throw AiException("AI_STOPPED", "Stopped.")
            throw e
        } catch (e: ProcessErrors.Stalled) {
            throw AiException(
                "AI_TIMEOUT",
                "${Path.of(args.first()).fileName}" +
                    " stopped responding for ${timeout.seconds} s. Try again.",
                true,
            )
        } catch (e: ProcessErrors.NotFound) {
            throw AiException(
                "AI_CLI_NOT_FOUND",
                args.first() + " could not be started. Check that it is installed, or pick another provider in Settings.",
            )
        } finally {
            // Without this, the supervisor scope would wait forever on the polling loop after a
            // normal finish.
            reaper.cancel()
        }
    }

    class RunResult(val exitCode: Int, val output: String)

    private companion object Defaults {
        val STOP_POLL_INTERVAL = 200.milliseconds
        val ENV_KEYS = setOf("CLAUDECODE", "CLAUDE_EFFORT", "CLAUDE_PID", "AI_AGENT")
        val ENV_PREFIXES = setOf("CLAUDE_CODE_")
    }
}
