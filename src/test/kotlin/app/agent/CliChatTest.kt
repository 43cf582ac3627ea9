/*
 * Drives the CLI-backed providers through AiRouter, with stub executables from stubs/bin placed
 * ahead of the real PATH. The tests check plain and streamed answers, tool calls, folder reads,
 * failures, and the ledger rows each call leaves. The router helper rebuilds the environment and
 * replaces the shared ledger field on every call, so the ledger a test reads belongs to the router
 * built most recently. Two further tests check CliGate: an interactive call goes ahead of batch
 * and housekeeping calls waiting at a provider's gate, and reserved permits and priority order
 * decide who runs as permits free up.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.FolderRead
import com.altatix.ai.provider.cli.CliGate
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** Chat through each CLI's stand-in (stubs/bin first on the PATH), as the router builds it. */
class CliChatTest {
    @TempDir lateinit var dir: Path
    /**
     * Reassigned by each router() call; a test that builds a second router then reads that
     * router's ledger.
     */
    private lateinit var ledger: UsageLedger

    private fun router(provider: String, stubs: Boolean = true, extra: Map<String, String> = emptyMap()): AiRouter {
        // CODEX_HOME points at a directory holding an empty auth.json, which is rewritten for each
        // router.
        val codexHome = Files.createDirectories(dir.resolve("codex-home"))
        Files.writeString(codexHome.resolve("auth.json"), "{}")
        val path = System.getenv("PATH")
        // With stubs off, PATH holds only the temp directory, so no CLI can be found on it.
        val env = mapOf(
            "PATH" to if (stubs) Path.of("stubs/bin").toAbsolutePath().toString() + ":" + path else dir.toString(),
            "WTFCODE_AI_PROVIDER" to provider,
            "CODEX_HOME" to codexHome.toString(),
        ) + extra
        ledger = UsageLedger(SqliteDatabase(dir.resolve("usage.db")), PricingTable(), UsageReporter.DEFAULT)
        return AiRouter(AiSettings.fromEnvironment(env), ledger, dir.resolve("work"), env)
    }


    @ParameterizedTest
    @ValueSource(strings = ["claude-cli", "codex-cli", "antigravity-cli"])
    fun `ask, stream, tool call, folder reads and a failure through the CLI`(provider: String) = runBlocking {
        val router = router(provider)
        val answer = router.ask("test", chatRequest("hello there"), "turn-1")
        assertEquals("Echo: hello there", answer.aiMessage().text())
        assertEquals(FinishReason.STOP, answer.finishReason())

        val pieces = mutableListOf<String>()
        // The stop check never fires, and the chunk callback collects each piece.
        val streamed = router.askStreaming("test", chatRequest("one two three"), "turn-1", { false }) { pieces += it }
        assertEquals("Echo: one two three", streamed.aiMessage().text())
        // The reply must come in several chunks whose plain join, without trimming, equals the
        // final text exactly.
        assertTrue(pieces.size > 1, pieces.toString())
        assertEquals("Echo: one two three", pieces.joinToString(""))

        pieces.clear()
        // With read_file offered, the CLI answers with a tool call, and the streamed chunks must
        // not pass the raw tool_calls payload on to the caller.
        val call = router.askStreaming("test", chatRequest("call read_file {\"path\": \"a.txt\"}", tools = true), "turn-1", { false }) { pieces += it }
        assertEquals(FinishReason.TOOL_EXECUTION, call.finishReason())
        val request = call.aiMessage().toolExecutionRequests().single()
        // The arguments come back as compact JSON: the space after the colon in the prompt is
        // gone.
        assertEquals("read_file" to """{"path":"a.txt"}""", request.name() to request.arguments())
        assertFalse(pieces.joinToString("").contains("tool_calls"), pieces.toString())

        val reads = mutableListOf<FolderRead>()
        val folder = Files.createDirectories(dir.resolve("repo"))
        // The leading read line makes the CLI report a file read. withFolderContext sends such
        // reads to the callback while the block runs, and each read's text ends with the path.
        withFolderContext(folder, { reads += it }) { router.ask("test", chatRequest("read src/Main.kt\nlook"), "turn-1") }
        assertTrue(reads.any { it.text.endsWith("src/Main.kt") }, reads.toString())

        // The inner runBlocking is needed because assertThrows takes a lambda that cannot suspend.
        assertEquals("AI_RATE_LIMITED", assertThrows<AiException> { runBlocking { router.ask("test", chatRequest("fail 429"), "turn-1") } }.code)
        // A ledger row per call, under the caller's caption and turn; Claude Code's rows are priced,
        // and its failed light-model call is tried again on the main model.
        val rows = ledger.findByTurnId("turn-1")
        // Five calls were made under turn-1; claude-cli leaves one extra row, giving six, all
        // under the caller's purpose.
        assertEquals(List(if (provider == "claude-cli") 6 else 5) { "test" }, rows.map { it.purpose })
        // The first successful row has a cost only for claude-cli.
        assertEquals(provider == "claude-cli", rows.first { it.ok }.costUsd != null)

        // A light model the CLI does not know falls back to the main model.
        val cli = AiSettings.cliCommand(provider)!!
        val bin = Files.createDirectories(dir.resolve("bin"))
        // The wrapper sets STANDIN_MODELS=main before running the real stub, so only main is a
        // known model and light fails.
        val wrapper = "#!/bin/sh\nSTANDIN_MODELS=main exec ${Path.of("stubs/bin", cli).toAbsolutePath()} \"$@\"\n"
        Files.writeString(bin.resolve(cli), wrapper).toFile().setExecutable(true)
        // PATH is now only the wrapper directory, and the light model is set so that the first
        // attempt uses it.
        val models = mapOf("PATH" to "$bin", "WTFCODE_AI_MODEL" to "main", "WTFCODE_AI_LIGHT_MODEL" to "light")
        assertEquals("Echo: title", router(provider, extra = models).ask("test", chatRequest("title"), "turn-2").aiMessage().text())
        // Ledger model ids are prefixed with the provider id: light fails, then main succeeds,
        // both under turn-2.
        assertEquals(listOf("$provider/light" to false, "$provider/main" to true), ledger.findByTurnId("turn-2").map { it.model to it.ok })
    }

    @Test
    fun `batch and housekeeping calls wait behind an interactive one at the gate`() = runBlocking {
        val provider = AiSettings.ANTIGRAVITY_CLI
        // With no CLI on PATH the ask fails with AI_OFF.
        assertEquals("AI_OFF", assertThrows<AiException> { runBlocking { router(provider, stubs = false).ask("test", chatRequest("hi")) } }.code)

        val router = router(provider)
        // The test relies on this being the same gate the router's calls wait at, so that the held
        // permits below block them.
        val gate = CliGate.forKey(provider)
        val release = List(8) { CompletableDeferred<Unit>() }
        // Eight interactive holders take permits until released; the test relies on eight covering
        // the gate's limit, so every later call has to queue.
        release.forEach { done -> launch { gate.withPermit(CliGate.Priority.INTERACTIVE) { done.await() } } }
        try {
            // The delays let each coroutine reach the gate in turn, so batch and housekeeping are
            // queued before the interactive call arrives.
            delay(200)
            val batch = async { runInBatch { router.ask("test", chatRequest("batch")) } }
            val housekeeping = async { runInMarkerContext { router.ask("test", chatRequest("housekeeping")) } }
            delay(200)
            val interactive = async { router.ask("test", chatRequest("interactive")) }
            delay(200)
            // The one freed permit must go to the interactive call even though it queued last,
            // while the background calls keep waiting.
            release[0].complete(Unit)
            assertEquals("Echo: interactive", interactive.await().aiMessage().text())
            assertFalse(batch.isCompleted || housekeeping.isCompleted)
            release.forEach { it.complete(Unit) }
            assertEquals("Echo: batch", batch.await().aiMessage().text())
            assertEquals("Echo: housekeeping", housekeeping.await().aiMessage().text())
        } finally {
            release.forEach { it.complete(Unit) }
            ledger.flush()
        }
    }

    @Test
    fun `background classes keep the reserved permits free and housekeeping goes after batch`() = runBlocking {
        // With limit 3 and 1 reserved, the background classes may hold at most 2 permits between
        // them, which keeps 1 for interactive calls.
        val gate = CliGate(limit = 3, reserved = 1)
        val order = mutableListOf<String>()
        val hold = CompletableDeferred<Unit>()
        // Two background calls fill the background share; a third waits although a permit is free.
        repeat(2) { launch { gate.withPermit(CliGate.Priority.BATCH) { hold.await() } } }
        delay(100)
        // Housekeeping queues before batch, so the final order shows priority rather than arrival.
        val housekeeping = launch { gate.withPermit(CliGate.Priority.HOUSEKEEPING) { order += "housekeeping" } }
        delay(50)
        val batch = launch { gate.withPermit(CliGate.Priority.BATCH) { order += "batch" } }
        delay(50)
        // The interactive call takes the reserved third permit at once, while both background
        // calls still wait.
        gate.withPermit(CliGate.Priority.INTERACTIVE) { order += "interactive" }
        assertEquals(listOf("interactive"), order)
        // Releasing the two batch holders frees permits, and batch runs before housekeeping even
        // though housekeeping asked first.
        hold.complete(Unit)
        batch.join()
        housekeeping.join()
        assertEquals(listOf("interactive", "batch", "housekeeping"), order)
    }
}

/** A request with one user message, offering read_file when [tools] is set. */
internal fun chatRequest(text: String, tools: Boolean = false): ChatRequest = ChatRequest.builder()
    .messages(UserMessage.from(text))
    .apply {
        // read_file has only a path string property and no description; the tests need only its
        // name and its arguments.
        if (tools) toolSpecifications(
            ToolSpecification.builder().name("read_file")
                .parameters(JsonObjectSchema.builder().addStringProperty("path").build()).build(),
        )
    }
    .build()
