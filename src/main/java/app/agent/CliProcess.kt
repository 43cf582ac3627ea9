package app.agent

import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * A child process that speaks one JSON message a line: [send] writes a message to its stdin,
 * each line it prints on stdout goes to [onLine], and when its output ends [onExit] gets its exit
 * status and the last of what it wrote to stderr.
 *
 * The process starts when the object is made; a command that cannot start throws from the
 * constructor. [env] is the whole environment of the process.
 */
internal class CliProcess(
    command: List<String>,
    dir: Path,
    env: Map<String, String>,
    private val onLine: (String) -> Unit,
    private val onExit: (status: Int, message: String) -> Unit,
) : AutoCloseable {
    private val process: Process =
        ProcessBuilder(command)
            .directory(dir.toFile())
            .also { builder ->
                builder.environment().clear()
                builder.environment().putAll(env)
            }
            .start()

    private val stdin = process.outputStream.bufferedWriter()

    /** The last stderr lines, kept for the exit message. */
    private val errorTail = ArrayDeque<String>()

    private val errorReader = Thread({ readErrors() }, "cli-stderr").apply {
        isDaemon = true
        start()
    }

    init {
        Thread({ readOutput() }, "cli-stdout").apply {
            isDaemon = true
            start()
        }
    }

    val isAlive: Boolean get() = process.isAlive

    /** Writes [message] as one JSON line and flushes it. */
    fun send(message: Any?) {
        val line = JsonSupport.toJson(message)
        synchronized(stdin) {
            stdin.write(line)
            stdin.newLine()
            stdin.flush()
        }
    }

    /** Closes stdin and ends the process; it gets two seconds before it is killed. */
    override fun close() {
        runCatching { synchronized(stdin) { stdin.close() } }
        process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    private fun readOutput() {
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() }.forEach { line ->
                    // A line that is not a message (a stray log line) is skipped, not fatal.
                    runCatching { onLine(line) }
                }
            }
        } catch (_: Exception) {
            // The stream broke, as when the process is killed: handled as its end below.
        }
        val status = process.waitFor()
        // Lets stderr drain so the message holds all of it.
        errorReader.join(1_000)
        val errors = synchronized(errorTail) { errorTail.joinToString("\n") }
        onExit(status, errors.ifBlank { "exited with status $status" })
    }

    private fun readErrors() {
        runCatching {
            process.errorStream.bufferedReader().forEachLine { line ->
                synchronized(errorTail) {
                    errorTail.addLast(line)
                    if (errorTail.size > 20) errorTail.removeFirst()
                }
            }
        }
    }
}
