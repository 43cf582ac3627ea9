/*
 * Tests AiRouter and AiSettingsManager end to end against a local HTTP server, which the companion
 * object launches once for the class from stubs/StandIn.java. Every env() map carries that
 * server's base URL as WTFCODE_AI_LOCAL_URL. Each test builds its settings from a plain
 * environment map rather than the process environment, so the provider, keys and model names are
 * fixed per case. A UsageLedger over a SQLite file in the temp directory records each provider
 * call. The tests read those rows back by turn id to check retries, light-model fallbacks and
 * token counts.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.KeyStore
import com.altatix.ai.ProviderStatus
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Jobs 1 to 5: settings, settings changes and the API providers, through the router, against the HTTP stand-in. */
class AiRouterTest {

    /**
     * JUnit injects a fresh temporary directory for each test; it holds the usage database and the
     * key file, and it is handed to each AiRouter.
     */
    @TempDir lateinit var dir: Path

    /**
     * Each call builds a new ledger over usage.db in this test's directory, with the default
     * pricing table and reporter.
     */
    private fun ledger() = UsageLedger(SqliteDatabase(dir.resolve("usage.db")), PricingTable(), UsageReporter.DEFAULT)

    /**
     * Builds a request with one user message and any tools given; the local-model test relies on
     * these tools reaching the router both natively and, after a refusal, in text.
     */
    private fun user(text: String, vararg tools: ToolSpecification) =
        ChatRequest.builder().messages(UserMessage.from(text)).toolSpecifications(tools.toList()).build()

    /**
     * Points the local provider at the companion's server; extra pairs follow it in mapOf, so a
     * later pair with the same key would win.
     */
    private fun env(vararg pairs: Pair<String, String>) = mapOf("WTFCODE_AI_LOCAL_URL" to base, *pairs)

    @Test
    fun `settings and status come from the environment`() {
        // The same map goes to AiSettings.fromEnvironment and to the router, so the settings and
        // the key lookups read one environment.
        fun status(env: Map<String, String>) = AiRouter(AiSettings.fromEnvironment(env), ledger(), dir, env).status
        // The blank GOOGLE_AI_API_KEY is passed over, so the key comes from GEMINI_API_KEY and the
        // status names that variable. Gemini is chosen because WTFCODE_AI_PROVIDER is not set.
        val gemini = status(mapOf("GOOGLE_AI_API_KEY" to " ", "GEMINI_API_KEY" to GEMINI_KEY))
        assertEquals(listOf(true, "Gemini", "gemini-flash-latest", "gemini-flash-lite-latest", "GEMINI_API_KEY", "gemini"),
            listOf(gemini.available, gemini.provider, gemini.model, gemini.lightModel, gemini.keySource, gemini.providerId))
        // An unknown provider name falls back to gemini. With no key it is unavailable, and the
        // key source lists the three variables that could supply a key.
        val unknown = status(mapOf("WTFCODE_AI_PROVIDER" to "nope"))
        assertEquals(listOf(false, "gemini", "GOOGLE_AI_API_KEY or GEMINI_API_KEY or GOOGLE_API_KEY"),
            listOf(unknown.available, unknown.providerId, unknown.keySource))
        // The provider name matches regardless of case, and a light model of off leaves lightModel
        // null.
        val openai = status(mapOf("WTFCODE_AI_PROVIDER" to "OpenAI", "OPENAI_API_KEY" to OPENAI_KEY, "WTFCODE_AI_LIGHT_MODEL" to "off"))
        assertEquals(listOf(true, "OpenAI", "gpt-5.4", null, "OPENAI_API_KEY"),
            listOf(openai.available, openai.provider, openai.model, openai.lightModel, openai.keySource))
        // ollama selects the local provider. With no URL in this map it reports the default
        // endpoint, names it as the key source and is available without any key.
        val local = status(mapOf("WTFCODE_AI_PROVIDER" to "ollama", "WTFCODE_AI_MODEL" to "llama3"))
        assertEquals(listOf(true, "llama3", AiSettings.DEFAULT_LOCAL_ENDPOINT, "the local runtime at ${AiSettings.DEFAULT_LOCAL_ENDPOINT}"),
            listOf(local.available, local.model, local.endpoint, local.keySource))

        // Spaces and case around the provider are ignored, and Claude resolves to claude-cli. PATH
        // holds only the stub binaries, which is what makes the CLI providers ready, and the light
        // provider may differ from the main one.
        val cli = status(mapOf("WTFCODE_AI_PROVIDER" to " Claude ", "PATH" to STUBS, "WTFCODE_AI_LIGHT_PROVIDER" to "openai"))
        assertEquals(listOf(true, "claude-cli", "sonnet", "haiku", "your Claude Code sign-in", "openai"),
            listOf(cli.available, cli.providerId, cli.model, cli.lightModel, cli.keySource, cli.lightProvider))
        // Every provider is listed with its own readiness: CLI ones by what PATH holds, and gemini
        // not ready because this map has no Google key.
        val providers = cli.providers.associateBy { it.id }
        assertTrue(providers.getValue("codex-cli").ready && providers.getValue("cursor-cli").ready)
        assertFalse(providers.getValue("gemini").ready)
        assertEquals(ProviderStatus.LOCAL, providers.getValue("local").kind)
        assertEquals(listOf(ProviderStatus.KEY, "the provider OpenCode is set up with"),
            providers.getValue("opencode-cli").let { listOf(it.kind, it.sendsTo) })
    }

    @Test
    fun `a settings change is probed, saved when it works and rolled back when it fails`() = runBlocking {
        // Only the local URL is set, so no API key exists until the manager saves one.
        val env = env()
        val file = dir.resolve("keys/ai.json")
        // Keys are kept in keys/ai.json through KeyStore, and the file does not exist until a save
        // succeeds.
        val manager = AiSettingsManager(KeyStore(file), AiSettings.fromEnvironment(env), { null }, env)
        val ledger = ledger()
        // The router asks the manager for keys, and the manager holds the router as its client.
        // After a successful save, the client reports the new provider, as the checks below show.
        manager.client = AiRouter(manager.resolveSettings(), ledger, dir, env, manager::apiKeyFor)

        // A key this short is refused with AI_KEY_INVALID before anything is written.
        assertEquals("AI_KEY_INVALID", assertThrows<AiException> { manager.saveApiKey("short", null, "gemini") }.code)
        assertFalse(Files.exists(file))
        // The padding spaces are trimmed before the key is probed and stored.
        val gemini = manager.saveApiKey(" $GEMINI_KEY ", null, "gemini")
        assertEquals(listOf(true, "the key saved in this app"), listOf(gemini.available, gemini.keySource))
        assertEquals(GEMINI_KEY, KeyStore(file).load()?.apiKey)

        // Snapshot of the file, used to show that a refused key leaves it byte for byte unchanged.
        val saved = Files.readString(file)
        // The server is expected to refuse this key, which surfaces as AI_PROVIDER_AUTH while the
        // client stays on gemini.
        val refused = assertThrows<AiException> { manager.saveApiKey("sk-fail-401-abcdefghijklmnop", null, "openai") }
        assertEquals("AI_PROVIDER_AUTH", refused.code)
        assertEquals(saved, Files.readString(file))
        assertEquals("gemini", manager.client.settings.provider)

        // A working OpenAI key switches the provider to openai.
        assertEquals("openai", manager.saveApiKey(OPENAI_KEY, null, "openai").providerId)
        // google is accepted as the provider name and resolves to gemini, while the stored OpenAI
        // key stays readable through apiKeyFor.
        val switched = manager.saveSettings("gemini-2.5-flash", null, "google", null, null, null)
        assertEquals(listOf("gemini", "gemini-2.5-flash", true), listOf(switched.providerId, switched.model, switched.available))
        assertEquals(OPENAI_KEY, manager.apiKeyFor("openai"))

        // After refreshStatus the store holds no Gemini key and the status is unavailable, but the
        // OpenAI key is still kept.
        val forgotten = manager.refreshStatus()
        assertFalse(forgotten.available)
        assertEquals(listOf(null, OPENAI_KEY), KeyStore(file).load()!!.let { listOf(it.apiKey, it.openaiApiKey) })
        ledger.flush()
    }

    @Test
    fun `Gemini asks the light model first, streams, checks the key and records each call`() = runBlocking {
        // Shared body for both API providers; main and light are the model names the ledger rows
        // must show.
        apiJob(env("GEMINI_API_KEY" to GEMINI_KEY), "gemini-flash-latest", "gemini-flash-lite-latest")
    }

    @Test
    fun `OpenAI asks the light model first, streams, checks the key and records each call`() = runBlocking {
        apiJob(env("WTFCODE_AI_PROVIDER" to "openai", "OPENAI_API_KEY" to OPENAI_KEY), "gpt-5.4", "gpt-4.1-mini")
    }

    // The stand-in knows no light model, so the first ask falls back to the main one.
    private suspend fun apiJob(env: Map<String, String>, main: String, light: String) {
        val ledger = ledger()
        val router = AiRouter(AiSettings.fromEnvironment(env), ledger, dir, env)
        assertEquals("Echo: name this chat", router.ask("title", user("name this chat"), "turn-1").aiMessage().text())
        // Sorting by ok puts the failed row (false) first, so rows[0] is the light-model attempt
        // and rows[1] the main-model success.
        val rows = ledger.findByTurnId("turn-1").sortedBy { it.ok }
        assertEquals(listOf(light to "AI_MODEL_NOT_FOUND", main to null), rows.map { it.model to it.failure })
        // The successful row carries the caller's purpose and the token counts the server reports
        // for this prompt.
        assertEquals(listOf("title", 3L, 4L), rows[1].let { listOf(it.purpose, it.inputTokens, it.outputTokens) })

        val chunks = mutableListOf<String>()
        // The reply must arrive in more than one piece, and the joined pieces must equal the final
        // text. trim hides any difference in leading or trailing whitespace between the two.
        val streamed = router.askStreaming("chat", user("one two three"), "turn-2", onChunk = { chunks += it })
        assertTrue(chunks.size > 1, chunks.toString())
        assertEquals("Echo: one two three", chunks.joinToString("").trim())
        assertEquals(streamed.aiMessage().text().trim(), chunks.joinToString("").trim())

        // chat() gives the same echo without a purpose or a turn id.
        assertEquals("Echo: ok", router.chat(user("ok")).aiMessage().text())
        // A retryable failure is tried again before it is reported.
        val failed = assertThrows<AiException> { router.askStreaming("chat", user("fail 503"), "turn-3", onChunk = {}) }
        assertEquals(true to "AI_PROVIDER_UNAVAILABLE", failed.retryable to failed.code)
        // More than one row carries the failure code, so each retry is recorded as its own ledger
        // row.
        assertTrue(ledger.findByTurnId("turn-3").count { it.failure == failed.code } > 1)
    }

    @Test
    fun `a local model gets tools natively, then in text once it turns them down`() = runBlocking {
        // llama3 is one of the models the server was started with.
        val env = env("WTFCODE_AI_PROVIDER" to "local", "WTFCODE_AI_MODEL" to "llama3")
        val router = AiRouter(AiSettings.fromEnvironment(env), ledger(), dir, env)
        val glob = ToolSpecification.builder().name("glob").description("Find files.")
            .parameters(JsonObjectSchema.builder().addStringProperty("pattern").build()).build()
        // The first prompt yields a native tool call. In the second, the leading fail tools line
        // makes the server refuse native tools, so the router must describe the tools in text and
        // still parse the same glob call.
        for (text in listOf("call glob {\"pattern\":\"*.kt\"}", "fail tools\ncall glob {\"pattern\":\"*.kt\"}")) {
            val reply = router.ask("agent", user(text, glob), "turn-l")
            assertEquals(FinishReason.TOOL_EXECUTION, reply.finishReason(), text)
            // Arguments come back as a JSON string. Reading pattern from the parsed tree checks
            // that the call survived either path unchanged.
            assertEquals(listOf("glob" to "*.kt"), reply.aiMessage().toolExecutionRequests()
                .map { it.name() to JsonSupport.mapper.readTree(it.arguments()).path("pattern").asString() })
        }
        // The names come back sorted, although the server was started with them in a different
        // order.
        assertEquals(listOf("gemini-2.5-flash", "gemini-flash-latest", "gpt-5.4", "llama3"), LocalAiProvider.listModels(base))
        // A bare host and port gains a scheme and the /v1 path, and the trailing slash is dropped.
        assertEquals("http://localhost:1234/v1", LocalAiProvider.normalizeUrl("localhost:1234/", mapOf()))
        // This value is refused with AI_SETTING_INVALID instead of being completed the way the
        // line above was.
        assertEquals("AI_SETTING_INVALID", assertThrows<AiException> { LocalAiProvider.normalizeUrl("example.com", mapOf()) }.code)

        // The local runtime's address stays with it: an OpenAI light provider never reaches the stand-in.
        val light = env + mapOf("WTFCODE_AI_LIGHT_PROVIDER" to "openai", "OPENAI_API_KEY" to OPENAI_KEY)
        val ledger = ledger()
        val lightRouter = AiRouter(AiSettings.fromEnvironment(light), ledger, dir, light)
        assertThrows<AiException> { lightRouter.ask("title", user("name this chat"), "turn-t") }
        // The main chat still reaches the local model at the server's address.
        assertEquals("Echo: hi", lightRouter.askStreaming("chat", user("hi"), "turn-c", onChunk = {}).aiMessage().text().trim())
        ledger.flush()
    }

    companion object {
        const val GEMINI_KEY = "gemini-key-0123456789abcdef"
        const val OPENAI_KEY = "sk-openai-0123456789abcdef"
        /**
         * Absolute path of the stub CLI binaries, placed on PATH so the CLI providers resolve to
         * them.
         */
        val STUBS: String = Path.of("stubs/bin").toAbsolutePath().toString()
        /**
         * One server process is shared by every test in the class; it is started before all tests
         * and destroyed after them.
         */
        private lateinit var standIn: Process
        lateinit var base: String

        @JvmStatic @BeforeAll
        fun start() {
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // Port 0 lets the system choose a free port, and the trailing arguments are the model
            // names the server lists. Stderr is discarded so that pipe never fills up.
            standIn = ProcessBuilder(java, "stubs/StandIn.java", "http", "0", "gemini-flash-latest", "gemini-2.5-flash", "gpt-5.4", "llama3")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The first stdout line is listening followed by the port. Reading it blocks until the
            // server is up, so no test starts before it can answer.
            base = "http://127.0.0.1:" + standIn.inputStream.bufferedReader().readLine().removePrefix("listening ").trim() + "/v1"
        }

        @JvmStatic @AfterAll
        fun stop() = standIn.destroy()
    }
}
