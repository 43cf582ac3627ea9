/*
 * Checks the model lists ModelCatalog gives for each provider: built-in lists for the API
 * providers, codex-cli's list read from files under CODEX_HOME, the local provider's list from a
 * running server, and refreshes that run the stub CLIs, which list whatever STANDIN_MODELS holds.
 * The second test checks the error code for each way a refresh can fail.
 */
package app.agent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ModelCatalogTest {
    private val stubs = Path.of("stubs/bin").toAbsolutePath()

    /** The stand-ins first on PATH, listing [models] (`id` or `id=Label`, comma separated). */
    private fun cliEnv(home: Path, models: String) =
        mapOf("PATH" to "$stubs:${System.getenv("PATH")}", "HOME" to home.toString(), "STANDIN_MODELS" to models)

    /**
     * Reduces a refresh to id and label pairs; override, when set, is the CLI path to run.
     */
    private fun refresh(provider: String, env: Map<String, String>, home: Path, override: String? = null) =
        ModelCatalog.refreshCliModels(provider, env, home, override).models.map { it.id to it.label }

    @Test
    fun `lists every provider's models and refreshes them from the CLIs`(@TempDir home: Path) {
        // Without a key, the API providers give their built-in lists.
        assertEquals(listOf("gpt-5.4", "gpt-4.1-mini"), ModelCatalog.listForProvider("openai", null).models.map { it.id })
        assertEquals("sonnet", ModelCatalog.listForProvider("claude-cli", null).models.first().id)
        assertEquals("curated", ModelCatalog.listForProvider("gemini", null).source)
        // copilot-cli offers only default.
        assertEquals(listOf("default"), ModelCatalog.listForProvider("copilot-cli", null).models.map { it.id })

        val codexHome = Files.createDirectories(home.resolve("codex"))
        // The config sets a model inside a profile table, and the listing shows it as the note on
        // default.
        Files.writeString(codexHome.resolve("config.toml"), "[profile]\nmodel = \"gpt-x-codex\"\n")
        // The cache has priorities 2 and 1, one hidden entry and one entry with no priority.
        Files.writeString(
            codexHome.resolve("models_cache.json"),
            """{"fetched_at":"2026-11-02T08:00:00Z","models":[{"slug":"cx-2","priority":2},
              |{"slug":"cx-1","display_name":"CX 1","priority":1},{"slug":"cx-hidden","visibility":"hide"},{"slug":"cx-3"}]}""".trimMargin(),
        )
        val codex = ModelCatalog.listForProvider("codex-cli", null, mapOf("CODEX_HOME" to codexHome.toString()))
        // default comes first, then entries by ascending priority, with the one lacking a priority
        // last and the hidden one left out.
        assertEquals(listOf("default", "cx-1", "cx-2", "cx-3"), codex.models.map { it.id })
        assertEquals("gpt-x-codex, from ~/.codex/config.toml", codex.models.first().note)
        // asOf keeps only the date part of fetched_at.
        assertEquals("2026-11-02", codex.asOf)

        // A server on a free port, started with two models in reverse order; java is found through
        // PATH here.
        val server = ProcessBuilder("java", "stubs/StandIn.java", "http", "0", "local-b", "local-a").start()
        try {
            val port = server.inputStream.bufferedReader().readLine().removePrefix("listening ").trim()
            val url = "http://127.0.0.1:$port/v1"
            // The lambda supplies the endpoint and its models, and the list comes back sorted.
            val local = ModelCatalog.listForProvider("local", null) { url to LocalAiProvider.listModels(url) }
            assertEquals(listOf("local-a", "local-b"), local.models.map { it.id })
        } finally {
            server.destroy()
        }
        // Nothing answers at this address, so the list is empty and the note tells the user to
        // start a local server.
        val nothing = ModelCatalog.listForProvider("local", null) { "" to LocalAiProvider.listModels("http://127.0.0.1:9") }
        assertEquals(0, nothing.models.size)
        assertEquals("Nothing answered: start Ollama or LM Studio's server.", nothing.note)

        // An id=Label entry sets the label, and a bare id is its own label.
        val env = cliEnv(home, "model-a=Model A,model-b")
        for (provider in listOf("claude-cli", "codex-cli", "cursor-cli")) {
            // Each CLI's refresh puts default ahead of the listed models.
            val models = refresh(provider, env, home)
            assertEquals(listOf("default", "model-a", "model-b"), models.map { it.first }, provider)
            assertEquals("Model A", models[1].second, provider)
        }
        val agy = cliEnv(home, "pro-2-high=Pro 2 (High),pro-2-low,flash-2")
        // The -high and -low variants fold into one pro-2 entry, whose label drops the part in
        // parentheses.
        assertEquals(listOf("default", "pro-2", "flash-2"), refresh("antigravity-cli", agy, home).map { it.first })
        assertEquals("Pro 2", refresh("antigravity-cli", agy, home)[1].second)
    }

    @Test
    fun `a refresh fails with its own code when there is no listing, no CLI or no list`(@TempDir home: Path) {
        val code = { provider: String, env: Map<String, String>, override: String? ->
            assertThrows<AiException> { ModelCatalog.refreshCliModels(provider, env, home, override) }.code
        }
        // Neither gemini nor copilot-cli has a CLI listing to refresh, so both give
        // AI_SETTING_INVALID.
        assertEquals("AI_SETTING_INVALID", code("gemini", cliEnv(home, "m-1"), null))
        assertEquals("AI_SETTING_INVALID", code("copilot-cli", cliEnv(home, "m-1"), null))
        val bare = mapOf("PATH" to home.toString(), "HOME" to home.toString(), "STANDIN_MODELS" to "m-1")
        // A PATH without the stubs means the CLI cannot be found.
        assertEquals("AI_CLI_NOT_FOUND", code("claude-cli", bare, null))
        // An override is run as given, without the PATH lookup.
        assertEquals(listOf("default", "m-1"), refresh("codex-cli", bare + ("PATH" to System.getenv("PATH")), home, "$stubs/codex").map { it.first })
        // An empty STANDIN_MODELS gives an empty listing, which fails with AI_MODEL_LIST_FAILED
        // instead of returning nothing.
        assertEquals("AI_MODEL_LIST_FAILED", code("claude-cli", cliEnv(home, ""), null))
        assertEquals("AI_MODEL_LIST_FAILED", code("antigravity-cli", cliEnv(home, ""), null))
    }
}
