package com.altatix.ai

import app.agent.AcpAgentRegistry
import app.agent.ExecutableFinder
import app.agent.ProviderBase
import java.time.Duration

/**
 * Runtime configuration for the AI features: which provider answers, with which
 * model and credentials, and the limits applied to a request.
 *
 * @property apiKey API key, or null when none was found or the provider needs none.
 * @property keySource Label for where [apiKey] came from, or what the chosen
 *   provider authenticates against.
 * @property model The model the provider is asked to use.
 * @property keySaved Whether [apiKey] came from a saved key rather than an
 *   environment variable.
 * @property timeout Hard cap on a full request.
 * @property maxOutputTokens Ceiling on the output tokens of a request.
 * @property thinking Thinking level: minimal | low | medium | high, or
 *   "default" to leave it to the model.
 */
data class AiSettings(
    val apiKey: String?,
    val keySource: String,
    val model: String,
    val lightModel: String? = null,
    val keySaved: Boolean = false,
    val timeout: Duration = Duration.ofSeconds(120),
    val maxOutputTokens: Int = 16_384,
    val thinking: String = "low",
    /** Number of prior chat messages replayed into context. */
    val historyMessages: Int = 20,
    val maxRounds: Int = 6,
    val provider: String = GEMINI,
    val cliPath: String? = null,
    /** Base URL of the local runtime, and of the OpenAI and Gemini APIs when set. */
    val endpoint: String? = null,
    /**
     * Whether the CLI providers may read the repository folder (see [readsFolder]).
     * On unless `WTFCODE_AI_FOLDER_READS` is set to `0`.
     */
    val folderReads: Boolean = System.getenv("WTFCODE_AI_FOLDER_READS") != "0",
    /** Whether the repository's own rules files are read. On by default. */
    val readRepoRules: Boolean = true,
    /**
     * The provider for light tasks. Null means they run on [provider]. Read from
     * `WTFCODE_AI_LIGHT_PROVIDER`, and ignored when it names [provider].
     */
    val lightProvider: String? = null
) {
    /**
     * Whether the chosen provider has what it needs to run. A CLI never carries a
     * key — it authenticates through its own sign-in — so it is available exactly
     * when its executable was found, which is [cliPath].
     */
    val available: Boolean
        get() = when {
            provider in CLIS -> cliPath != null
            // A local runtime needs no key, only an endpoint and a named model.
            // The local provider's default model is "", so it stays unavailable until a model
            // other than "default" is named.
            provider == LOCAL -> !endpoint.isNullOrBlank() && model.isNotBlank() && model != CLI_DEFAULT
            else -> !apiKey.isNullOrBlank()
        }

    /** Whether the chosen CLI provider will read the repository folder. */
    val readsFolder: Boolean
        get() = folderReads && provider in PRINTED &&
            ProviderBase.forId(provider).readsFolder

    companion object {
        const val GEMINI = "gemini"
        const val OPENAI = "openai"
        const val DEFAULT_OPENAI_MODEL = "gpt-5.4"
        const val DEFAULT_OPENAI_LIGHT_MODEL = "gpt-4.1-mini"
        const val CLAUDE_CLI = "claude-cli"
        const val CODEX_CLI = "codex-cli"
        const val ANTIGRAVITY_CLI = "antigravity-cli"
        const val LOCAL = "local"
        /**
         * Only these CLIs can read the repository folder. ACP agents count as CLIs but never do.
         */
        val PRINTED = setOf(CLAUDE_CLI, CODEX_CLI, ANTIGRAVITY_CLI)

        /** Providers served by ACP agents, keyed by chat provider id. */
        val ACPS: Set<String> = AcpAgentRegistry.byChatProvider.keys

        /** Every supported provider. */
        val PROVIDERS: List<String> =
            listOf(GEMINI, OPENAI, CLAUDE_CLI, CODEX_CLI, ANTIGRAVITY_CLI) + ACPS + LOCAL

        /** Providers that authenticate with an API key. */
        val APIS: Set<String> = setOf(GEMINI, OPENAI)

        /** Providers run through a CLI, authenticated with its own sign-in. */
        val CLIS: Set<String> = PRINTED + ACPS

        /** Model value that leaves a CLI on its default model. */
        const val CLI_DEFAULT = "default"

        /** Default endpoint of the local runtime. */
        const val DEFAULT_LOCAL_ENDPOINT = "http://127.0.0.1:11434/v1"

        /** Environment variables, in lookup order, that may hold the provider's API key. */
        fun apiKeyEnvVars(provider: String): List<String> = when (provider) {
            OPENAI -> listOf("OPENAI_API_KEY")
            // Lookup order decides which key wins when several are set.
            GEMINI -> listOf("GOOGLE_AI_API_KEY", "GEMINI_API_KEY", "GOOGLE_API_KEY")
            else -> emptyList()
        }

        /**
         * Input is trimmed and lowercased, so " Claude " maps to claude-cli.
         */
        fun normalizeProvider(value: String?): String? = when (val key = value?.trim()?.lowercase()?.takeIf { it.isNotBlank() }) {
            // Aliases: the product names and their short commands.
            GEMINI, "google" -> GEMINI
            OPENAI -> OPENAI
            CLAUDE_CLI, "claude-code", "claude" -> CLAUDE_CLI
            CODEX_CLI, "codex" -> CODEX_CLI
            ANTIGRAVITY_CLI, "geminicli", "gemini-cli", "antigravity", "agy" -> ANTIGRAVITY_CLI
            "local", "ollama", "lmstudio", "lm-studio" -> LOCAL

            // Fixed aliases above are checked first, so an ACP agent whose id or command is
            // "claude" or "codex" is never reached by that name.
            null -> null
            // Otherwise match an ACP agent by its chat provider, id, or command.
            else -> AcpAgentRegistry.byChatProvider.values
                .firstOrNull { spec -> key in setOf(spec.chatProvider, spec.id, spec.command) }?.chatProvider
        }

        fun defaultModel(provider: String): String = when (provider) {
            CLAUDE_CLI -> "sonnet"
            CODEX_CLI, ANTIGRAVITY_CLI, in ACPS -> CLI_DEFAULT
            // A local runtime has no default model; until one is named the
            // provider is unavailable.
            LOCAL -> ""
            OPENAI -> DEFAULT_OPENAI_MODEL
            else -> DEFAULT_MODEL
        }

        /** Gemini's light-tier model. */
        const val DEFAULT_LIGHT_MODEL = "gemini-flash-lite-latest"

        /**
         * The model for light tasks: `off`/`none` turns it off, any other override
         * is used as given (trimmed), and an unset one falls back to the provider's
         * light tier. Null when the result would just repeat [model].
         */
        fun resolveLightModel(provider: String, model: String, override: String?): String? {
            // Lowercased only to match off/none. Other overrides keep their case, so "OFF" turns
            // it off but "My-Model" stays "My-Model".
            val switch = override?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            val light = when (switch) {
                "off", "none" -> null
                null -> when (provider) {
                    // Only a model whose name starts with "gemini" gets the Gemini light tier. Any
                    // other model under this provider gets none.
                    GEMINI -> DEFAULT_LIGHT_MODEL.takeIf { model.lowercase().startsWith(GEMINI) }
                    OPENAI -> DEFAULT_OPENAI_LIGHT_MODEL
                    // No light model is offered when the main model is already a haiku.
                    CLAUDE_CLI -> "haiku".takeIf { !model.lowercase().contains("haiku") }
                    else -> null
                }

                else -> override!!.trim()
            }
            // Drops a light model equal to the main one, so light tasks then run on the main
            // model. For example, an override of "gpt-5.4" with model "gpt-5.4" gives null.
            return light?.takeIf { it != model }
        }

        /**
         * API providers get "" here. fromEnvironment labels them by variable name instead.
         */
        fun describeCredentialSource(provider: String, endpoint: String?): String = when (provider) {
            CLAUDE_CLI -> "your Claude Code sign-in"
            CODEX_CLI -> "your Codex sign-in"
            ANTIGRAVITY_CLI -> "your Antigravity sign-in"
            in ACPS -> "your ${AcpAgentRegistry.byChatProvider.getValue(provider).label} sign-in"
            LOCAL -> "the local runtime at ${endpoint ?: DEFAULT_LOCAL_ENDPOINT}"
            else -> ""
        }

        /**
         * Reads configuration from [env], by default the process environment.
         * [resolveExecutable] turns a CLI's command into the path of its executable,
         * or null when it is not found.
         */
        internal fun fromEnvironment(
            env: Map<String, String> = System.getenv(),
            resolveExecutable: (String) -> String? = { executable -> ExecutableFinder.findExecutable(executable, env)?.toString() }
        ): AiSettings {
            // An unset, blank or unrecognised provider falls back to Gemini.
            val provider = normalizeProvider(env["WTFCODE_AI_PROVIDER"]) ?: GEMINI
            val keyVars = apiKeyEnvVars(provider)
            // Blank variables are skipped, so a blank GOOGLE_AI_API_KEY falls through to
            // GEMINI_API_KEY.
            val keyVar = keyVars.firstOrNull { !env[it].isNullOrBlank() }
            // A set but blank WTFCODE_AI_MODEL still shadows EXPLAIN_AI_MODEL and then falls to
            // the provider's default.
            val model = (env["WTFCODE_AI_MODEL"] ?: env["EXPLAIN_AI_MODEL"])
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: defaultModel(provider)
            // An unrecognised level falls back to "low" without an error.
            val thinking = env["WTFCODE_AI_THINKING"]
                ?.trim()
                ?.lowercase()
                ?.takeIf { it in THINKING_LEVELS }
                ?: "low"
            val lightModel = resolveLightModel(provider, model, env["WTFCODE_AI_LIGHT_MODEL"])
            // A light provider naming the main provider is dropped, leaving light tasks on the
            // main one.
            val lightProvider = normalizeProvider(env["WTFCODE_AI_LIGHT_PROVIDER"])?.takeIf { it != provider }
            // Only the local provider gets the default endpoint. Others keep the variable's value,
            // or null.
            val endpoint = if (provider == LOCAL) env["WTFCODE_AI_LOCAL_URL"]?.trim()?.takeIf { it.isNotBlank() }
                ?: DEFAULT_LOCAL_ENDPOINT else env["WTFCODE_AI_LOCAL_URL"]?.trim()?.takeIf { it.isNotBlank() }
            // The key is passed on as found, without trimming.
            val apiKey = keyVar?.let { env[it] }
            // With no key set, this lists every candidate, e.g. "GOOGLE_AI_API_KEY or
            // GEMINI_API_KEY or GOOGLE_API_KEY".
            val keySource = if (provider in APIS) keyVar ?: keyVars.joinToString(" or ")
            else describeCredentialSource(provider, endpoint)
            // API and local providers have no command, so their cliPath stays null and the finder
            // is never called.
            val cli = cliCommand(provider)?.let(resolveExecutable)
            return AiSettings(
                apiKey = apiKey,
                keySource = keySource,
                model = model,
                lightModel = lightModel,
                thinking = thinking,
                provider = provider,
                cliPath = cli,
                endpoint = endpoint,
                lightProvider = lightProvider
            )
        }

        fun cliCommand(provider: String): String? = when (provider) {
            CLAUDE_CLI -> "claude"
            CODEX_CLI -> "codex"
            ANTIGRAVITY_CLI -> "agy"
            else -> AcpAgentRegistry.byChatProvider[provider]?.command
        }

        /** The default Gemini model, used when `WTFCODE_AI_MODEL` is unset. */
        const val DEFAULT_MODEL = "gemini-flash-latest"

        /**
         * The values the thinking knob accepts — a level, or "default" to leave it
         * unset. Anything else falls back to [AiSettings.thinking]'s default.
         */
        val THINKING_LEVELS = setOf("minimal", "low", "medium", "high", "default")
    }
}
