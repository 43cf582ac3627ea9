package app.agent

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** One line a process printed, on stderr when [error] is set. */
class ProcessLine(val text: String, val error: Boolean)

/** What [DefaultProcessRunner.execute] gives: the exit code, stdout, and how many characters of it were dropped. */
class ProcessResult(val exitCode: Int, val output: String, val dropped: Long)

/** Why a process run failed. */
sealed class ProcessErrors(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    /** The process printed nothing for longer than it was given. */
    class Stalled(message: String) : ProcessErrors(message)

    /** The command could not be started. */
    class NotFound(message: String, cause: Throwable?) : ProcessErrors(message, cause)
}

interface ProcessRunner {
    /**
     * Starts [spec], writes [stdin] (then closes it) and hands each stdout and stderr line to [onLine]
     * in the caller's coroutine; returns the exit code. Fails with [ProcessErrors.Stalled] when no
     * line comes for [idleTimeout] and with [ProcessErrors.NotFound] when the command cannot start;
     * the process is ended when the caller is cancelled or fails.
     */
    suspend fun run(spec: ProcessSpec, idleTimeout: Duration, stdin: String? = null, onLine: (ProcessLine) -> Unit): Int
}

class DefaultProcessRunner : ProcessRunner {
    override suspend fun run(spec: ProcessSpec, idleTimeout: Duration, stdin: String?, onLine: (ProcessLine) -> Unit): Int {
        val process = runInterruptible(Dispatchers.IO) { start(spec) }
        return coroutineScope {
            try {
                val lines = Channel<ProcessLine>(Channel.UNLIMITED)
                val readers = listOf(process.inputStream to false, process.errorStream to true).map { (stream, error) ->
                    launch(Dispatchers.IO) {
                        runCatching { stream.bufferedReader().forEachLine { lines.trySend(ProcessLine(it, error)) } }
                    }
                }
                launch(Dispatchers.IO) {
                    // A process that exits without reading its input breaks the pipe; that is its own business.
                    runCatching { process.outputStream.use { out -> stdin?.let { out.write(it.toByteArray()) } } }
                }
                launch {
                    readers.joinAll()
                    lines.close()
                }
                while (true) {
                    val next = withTimeoutOrNull(idleTimeout) { lines.receiveCatching() } ?: throw stalled(spec, idleTimeout)
                    onLine(next.getOrNull() ?: break)
                }
                runInterruptible(Dispatchers.IO) {
                    if (!process.waitFor(idleTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) throw stalled(spec, idleTimeout)
                    process.exitValue()
                }
            } finally {
                // Ends the process before the scope waits for its readers, which only finish once the pipes close.
                if (process.isAlive) end(process)
            }
        }
    }

    /**
     * Runs [spec] to its end with no input, keeping up to [OUTPUT_LIMIT] characters of stdout; fails
     * with [ProcessErrors.Stalled] when it takes longer than [timeout] in all.
     */
    suspend fun execute(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val output = StringBuilder()
        var dropped = 0L
        val exitCode = try {
            withTimeout(timeout) {
                run(spec, timeout) { line ->
                    if (line.error) return@run
                    if (output.length + line.text.length + 1 <= OUTPUT_LIMIT) output.append(line.text).append('\n')
                    else dropped += line.text.length + 1
                }
            }
        } catch (e: TimeoutCancellationException) {
            throw stalled(spec, timeout)
        }
        return ProcessResult(exitCode, output.toString(), dropped)
    }

    private fun start(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.command)
        spec.directory?.let { builder.directory(it.toFile()) }
        val env = builder.environment()
        env.putAll(spec.env)
        env.keys.removeIf { key -> key in spec.stripEnvKeys || spec.stripEnvPrefixes.any { key.startsWith(it) } }
        return try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessErrors.NotFound("${spec.command.firstOrNull()} could not be started: ${e.message}", e)
        }
    }

    private fun end(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    private fun stalled(spec: ProcessSpec, after: Duration) =
        ProcessErrors.Stalled("${spec.command.firstOrNull()} printed nothing for $after")

    private companion object {
        const val OUTPUT_LIMIT = 1_000_000
    }
}
