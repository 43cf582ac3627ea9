/*
 * Command-line example that answers one question about a folder. It checks the arguments and the
 * provider's readiness, then opens a usage ledger in a SQLite file under the temp directory. It
 * routes calls through a temporary working directory and gives the model two file tools confined
 * to the folder. A fixed `TurnHandler` prompt runs one blocking turn of at most six steps under a
 * random turn id. Afterwards it prints the turn's end, flushes the ledger and prints the ledger
 * rows recorded under that id.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.session.FileTools
import com.altatix.ai.turn.TurnStep
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Example program: answers a question about a folder with the read-only folder tools, through the
 * provider that the environment names, and prints the answer and the ledger rows of its turn.
 *
 * Arguments: the folder, then the question.
 */
fun main(args: Array<String>) {
    // A usage error exits with status 2; provider and turn failures below exit with 1.
    if (args.size < 2) {
        System.err.println("Usage: <folder> <question>")
        exitProcess(2)
    }
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    // Every argument after the folder is joined with spaces, so `src what does Foo do` gives the
    // question "what does Foo do" without any quoting.
    val question = args.drop(1).joinToString(" ")
    val settings = AiSettings.fromEnvironment()
    if (!settings.available) {
        // The message names what the chosen kind of provider lacks: a command on the PATH, a local
        // model name or an API key.
        val missing = when (settings.provider) {
            in AiSettings.CLIS -> "its command `${AiSettings.cliCommand(settings.provider)}` on the PATH"
            AiSettings.LOCAL -> "a model name for the local runtime"
            else -> "an API key in ${settings.keySource}"
        }
        System.err.println("The ${settings.provider} provider is not ready: it needs $missing.")
        exitProcess(1)
    }
    val ledger = UsageLedger(
        SqliteDatabase(Path.of(System.getProperty("java.io.tmpdir"), "ai-usage.db")),
        PricingTable(),
        UsageReporter.DEFAULT,
    )
    // The CLI providers work in a folder of their own, never in the one asked about.
    val router = AiRouter(settings, ledger, Files.createTempDirectory("ai-work"))
    val tools = FileTools(
        files = { Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.map { root.relativize(it).toString() }.toList() } },
        read = { path -> root.resolve(path).normalize().takeIf { it.startsWith(root) && it.isRegularFile() }?.readText() },
    ).tools()
    val policy = object : TurnHandler {
        override suspend fun buildPrompt(step: TurnStep) = PromptBundle(
            "You answer questions about the files of one folder. Look with the tools, then answer.",
            tools,
            emptyList(),
        )
    }
    val turnId = UUID.randomUUID().toString()
    val end = try {
        runBlocking {
            TurnRunner(router, "folder-question", tools, policy, maxSteps = 6, turnId = turnId)
                .runTurn(listOf(UserMessage.from(question)))
        }
    } catch (e: AiException) {
        System.err.println("${e.code}: ${e.message}")
        exitProcess(1)
    }
    println("${end.kind}: ${end.text}")
    // The flush comes before the query so that this turn's calls are written and can be found by
    // its id.
    ledger.flush()
    for (call in ledger.findByTurnId(turnId)) {
        println("${call.at} ${call.purpose} ${call.provider} ${call.model} in=${call.inputTokens} out=${call.outputTokens} ${call.latencyMs} ms ok=${call.ok} cost=${call.costUsd}")
    }
    exitProcess(0)
}
