package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.KeyStore
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Reads and changes the provider, model, key and thinking level. A change is
 * applied, checked with a small request where there is something to check,
 * and only then saved. One mutex keeps two changes from interleaving.
 */
class AiSettingsManager(
    private val keyStore: KeyStore,
    private val settings: AiSettings,
    private val pathResolver: (String) -> String? = ::resolvePath,
    private val environment: Map<String, String> = System.getenv()
) {

    private val mutex = Mutex()

    /** Set after construction. */
    lateinit var client: AiRouter

    /** The configured settings, with anything the user has since saved laid on top. */
    fun resolveSettings(): AiSettings {
        val saved = keyStore.load() ?: return settings
        return mergeSettings(saved, settings)
    }

    /**
     * The key a provider authenticates with: the one saved in this app, else
     * the configured one, else the first of the provider's environment
     * variables that is set. Null when none is found.
     */
    fun apiKeyFor(provider: String): String? {
        val saved = keyStore.load() ?: KeyStore.Saved()
        return keyFromSaved(saved, provider) ?: findEnvKey(provider)
    }

    private fun keyFromSaved(saved: KeyStore.Saved, provider: String): String? {
        val value = when (provider) {
            "gemini" -> saved.apiKey
            "openai" -> saved.openaiApiKey
            else -> null
        }
        // A blank saved key counts as none, so lookup falls through to the configured key and the
        // environment.
        return value?.takeIf { it.isNotBlank() }
    }

    private fun findEnvKey(provider: String): String? {
        // The configured key is used only when the configured provider is the one asked for.
        // Switching to another provider never borrows its key.
        val seed = settings.takeIf { it.provider == provider }?.apiKey
        if (seed != null) return seed
        return AiSettings.apiKeyEnvVars(provider).firstNotNullOfOrNull {
            environment[it]?.takeIf { value -> value.isNotBlank() }
        }
    }

    // Apply the saved settings on top of the ones the app was configured with.
    // A provider other than the configured one gets its own defaults.
    private fun mergeSettings(saved: KeyStore.Saved, base: AiSettings): AiSettings {
        val provider = AiSettings.normalizeProvider(saved.provider) ?: base.provider
        // A saved "gemini-cli" spelling drops the saved model and falls back
        // to the provider's defaults.
        val legacyCli = saved.provider?.trim()?.lowercase(Locale.ROOT) in setOf("gemini-cli", "geminicli")
        // True when the saved provider differs from the configured one or uses the legacy CLI
        // spelling. Model, light model and key source then come from the provider's defaults
        // rather than from the configured settings.
        val useDefault = !(provider == base.provider && !legacyCli)
        val model = saved.model?.trim()?.takeIf { it.isNotEmpty() && !legacyCli }
            ?: if (useDefault) AiSettings.defaultModel(provider) else base.model
        // A light model equal to the main model ends up null, so no separate light model is kept.
        // For example, main "x" with light "x" gives null.
        val lightModel = (if (useDefault) {
            AiSettings.resolveLightModel(provider, model, null)
        } else {
            base.lightModel ?: AiSettings.resolveLightModel(provider, model, environment["WTFCODE_AI_LIGHT_MODEL"])
        }).takeIf { it != model }
        // Order: a non-blank saved endpoint, then the configured one, then the loopback default
        // for "local". Other providers may end up with null.
        val endpoint = saved.endpoint?.takeIf { it.isNotBlank() } ?: base.endpoint
            ?: if (provider == "local") "http://127.0.0.1:11434/v1" else null
        val savedKey = keyFromSaved(saved, provider)
        val setEnvName = AiSettings.apiKeyEnvVars(provider).firstOrNull { name ->
            !environment[name].isNullOrBlank()
        }
        // An empty saved light provider turns the light slot off.
        val lightProvider = when (saved.lightProvider) {
            // Null keeps the configured light provider. Whatever results is dropped when it equals
            // the main provider.
            null -> base.lightProvider
            "" -> null
            else -> AiSettings.normalizeProvider(saved.lightProvider)
        }?.takeIf { it != provider }
        // Where the key comes from, as shown to the user.
        val keySource = when {
            // Providers that are not API providers describe their own credentials, whatever keys
            // are saved.
            provider !in AiSettings.APIS -> AiSettings.describeCredentialSource(provider, endpoint)
            savedKey != null -> "the key saved in this app"
            base.provider == provider -> base.keySource
            else -> setEnvName
                ?: AiSettings.apiKeyEnvVars(provider).joinToString(" or ")
        }
        // A saved thinking level outside THINKING_LEVELS is ignored in favour of the configured
        // one.
        val thinking = saved.thinking?.takeIf { it in AiSettings.THINKING_LEVELS } ?: base.thinking
        // Null for providers with no executable, or when the executable is not found.
        val cliPath = AiSettings.cliCommand(provider)?.let { pathResolver(it) }
        return base.copy(
            apiKey = savedKey ?: findEnvKey(provider),
            keySource = keySource,
            model = model,
            lightModel = lightModel,
            keySaved = savedKey != null,
            thinking = thinking,
            provider = provider,
            cliPath = cliPath,
            endpoint = endpoint,
            readRepoRules = saved.readRepoRules ?: base.readRepoRules,
            lightProvider = lightProvider
        )
    }

    private fun buildProbeRequest(): ChatRequest {
        return ChatRequest.builder()
            .messages(UserMessage.from("Reply with the single word OK."))
            .maxOutputTokens(PROBE_MAX_OUTPUT_TOKENS)
            .build()
    }

    // Apply a change and prove it with a small request before keeping it. A
    // CLI provider that is not available fails at once. With saveLight, the
    // light slot is proved too. The previous settings are restored on any
    // failure; on success the change is saved.
    private suspend fun verify(saved: KeyStore.Saved, saveLight: Boolean = false): AiStatus {
        val previous = client.settings
        val merged = mergeSettings(saved, settings)
        // The merged settings go live first because the probe is sent through the client. The
        // previous settings are captured above so any failure can put them back.
        client.updateSettings(merged)
        if (!merged.available && merged.provider in AiSettings.CLIS) {
            client.updateSettings(previous)
            throw AiException(
                "AI_CLI_NOT_FOUND",
                "${AiRouter.cliNames()[merged.provider]} is not installed on this " +
                    "machine, or not where the app can find it."
            )
        }
        try {
            // Probe only when the provider is available.
            if (merged.available) {
                client.chat(buildProbeRequest())
            }
            if (saveLight && merged.lightProvider != null) {
                client.chatLight(buildProbeRequest())
            }
        } catch (exception: Exception) {
            client.updateSettings(previous)
            throw exception
        }
        // An empty record deletes the store rather than writing an empty entry.
        if (saved.isEmpty()) keyStore.delete() else keyStore.save(saved)
        return client.status
    }

    // Like verify, but only the light slot is probed, so a light provider
    // that fails is never saved.
    private suspend fun verifyLight(saved: KeyStore.Saved): AiStatus {
        val previous = client.settings
        val merged = mergeSettings(saved, settings)
        client.updateSettings(merged)
        try {
            if (merged.lightProvider != null) {
                client.chatLight(buildProbeRequest())
            }
        } catch (exception: Exception) {
            client.updateSettings(previous)
            throw exception
        }
        if (saved.isEmpty()) keyStore.delete() else keyStore.save(saved)
        return client.status
    }

    /**
     * Save an API key for [provider], leaving the other key untouched. The
     * change goes through the same check as `saveSettings`; a rejected key is
     * never written. Anything that is not an API provider is rejected.
     */
    suspend fun saveApiKey(key: String, model: String?, provider: String): AiStatus = runExclusive {
        val trimmed = key.trim()
        // The length range is inclusive, so a 19-character key is rejected and 20 or 300 are
        // accepted. Trimming comes first, so only inner whitespace fails the space check.
        if (trimmed.length !in 20..300 || trimmed.any { it.isWhitespace() }) {
            throw AiException("AI_KEY_INVALID", "That does not look like an API key. Paste the whole key, with no spaces.")
        }
        val saved = keyStore.load() ?: KeyStore.Saved()
        val providerKey = AiSettings.normalizeProvider(provider)
            ?.takeIf { it in AiSettings.APIS }
            ?: throw AiException("AI_SETTING_INVALID", "An API key provider is one of: ${AiSettings.APIS.joinToString()}.")
        val current = AiSettings.normalizeProvider(saved.provider) ?: settings.provider
        val sameProvider = providerKey == current
        // Without a typed model, the saved one is kept only when the provider
        // stays the same.
        val resolvedModel = model?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameProvider) saved.model else null
        // A light provider equal to the key's provider is dropped.
        val lightProvider = saved.lightProvider
            ?.takeIf { AiSettings.normalizeProvider(it) != providerKey }
        // Only the slot of the chosen provider takes the new key. The other provider's key is
        // copied through unchanged.
        val updated = saved.copy(
            apiKey = if (providerKey == "gemini") trimmed else saved.apiKey,
            model = resolvedModel,
            provider = providerKey,
            openaiApiKey = if (providerKey == "openai") trimmed else saved.openaiApiKey,
            lightProvider = lightProvider
        )
        verify(updated)
    }

    /**
     * Update the non-secret settings (model, thinking, provider, endpoint,
     * repo rules, light provider), changing only the values that are passed.
     * `saveLightProvider` is tri-state: a blank string turns the light slot
     * off, a provider name sets it, and null keeps the saved one. A change is
     * proved with a request and then stored.
     */
    suspend fun saveSettings(model: String?, thinking: String?, provider: String?, endpoint: String?, saveReadRepoRules: Boolean?, saveLightProvider: String?): AiStatus = runExclusive {
        // Blank means unchanged. Lowercasing uses Locale.ROOT so the level match does not depend
        // on the system locale.
        val thinkingTrimmed = thinking?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        if (thinkingTrimmed != null && thinkingTrimmed !in AiSettings.THINKING_LEVELS) {
            throw AiException("AI_SETTING_INVALID", "Thinking is one of: ${AiSettings.THINKING_LEVELS.joinToString()}.")
        }
        val providerTrimmed = provider?.trim()?.takeIf { it.isNotBlank() }
            ?.let {
                AiSettings.normalizeProvider(it)
                    ?: throw AiException("AI_SETTING_INVALID", "The provider is one of: ${AiSettings.PROVIDERS.joinToString()}.")
            }
        val saved = keyStore.load() ?: KeyStore.Saved()
        // A blank endpoint leaves the saved one in place.
        val endpointTrimmed = endpoint?.trim()?.takeIf { it.isNotBlank() }
            ?.let { LocalAiProvider.Support.normalizeUrl(it, environment) }
        val current = AiSettings.normalizeProvider(saved.provider) ?: settings.provider
        val next = providerTrimmed ?: current
        // Choosing the provider that is already current does not count as a change, so the saved
        // model survives.
        val providerChanged = providerTrimmed != null && providerTrimmed != current
        // An empty string stored as the light provider turns the slot off.
        val light = when {
            saveLightProvider != null -> {
                when {
                    saveLightProvider.isBlank() -> {
                        // Off, when the configured settings have a light provider to override.
                        if (settings.lightProvider != null) "" else null
                    }
                    else -> {
                        val chosen = AiSettings.normalizeProvider(saveLightProvider)
                            ?: throw AiException("AI_SETTING_INVALID", "The light provider is one of: ${AiSettings.PROVIDERS.joinToString()}.")
                        if (chosen == next) {
                            // The same provider as the main one: nothing to
                            // store, unless a configured light provider has to
                            // be turned off.
                            if (settings.lightProvider != null && settings.lightProvider != next) "" else null
                        } else chosen
                    }
                }
            }
            // With null, the saved light provider is kept, but it is dropped when it matches the
            // provider that will be active.
            else -> saved.lightProvider?.takeIf { AiSettings.normalizeProvider(it) != next }
        }
        // On a provider change the saved model is dropped so the defaults apply.
        val resolvedModel = model?.trim()?.takeIf { it.isNotEmpty() } ?: if (!providerChanged) saved.model else null
        val updated = saved.copy(
            model = resolvedModel,
            thinking = thinkingTrimmed ?: saved.thinking,
            provider = providerTrimmed ?: saved.provider,
            endpoint = endpointTrimmed ?: saved.endpoint,
            // null keeps the saved value.
            readRepoRules = saveReadRepoRules ?: saved.readRepoRules,
            lightProvider = light
        )
        // The model is checked raw, so a blank model alone does not count as a connection change.
        val touchesConnection = !model.isNullOrBlank() || thinkingTrimmed != null || providerTrimmed != null || endpointTrimmed != null
        // Only the light provider changed, so only the light slot is probed.
        if (!touchesConnection && saveLightProvider != null) return@runExclusive verifyLight(updated)
        if (!touchesConnection && saveReadRepoRules != null) {
            // Only the repo-rules switch changed: save it without a probe.
            if (updated.isEmpty()) keyStore.delete() else keyStore.save(updated)
            // The switch is laid onto the live settings directly, without a new merge or probe.
            client.updateSettings(client.settings.copy(readRepoRules = saveReadRepoRules))
            return@runExclusive client.status
        }
        // A newly chosen light provider is proved too.
        verify(updated, saveLight = saveLightProvider != null && !light.isNullOrBlank())
    }

    /**
     * Forget the stored key of the active provider, keep the other one, and
     * apply the resulting settings.
     */
    suspend fun refreshStatus(): AiStatus = runExclusive {
        val saved = keyStore.load() ?: KeyStore.Saved()
        // Forget only this provider's key; the other backend keeps its own.
        val updated = if (client.settings.provider == "openai") {
            saved.copy(openaiApiKey = null)
        } else {
            saved.copy(apiKey = null)
        }
        if (updated.isEmpty()) keyStore.delete() else keyStore.save(updated)
        client.updateSettings(mergeSettings(updated, settings))
        client.status
    }

    // Runs one change at a time, on the IO dispatcher.
    private suspend fun <T> runExclusive(block: suspend () -> T): T {
        // The lock is taken before the try, so unlock runs only after a successful lock. The mutex
        // is not reentrant, so a block must call verify or verifyLight, never another public
        // method of this class.
        mutex.lock()
        try {
            // Key-store access and probe requests run off the caller's dispatcher.
            return withContext(Dispatchers.IO) { block() }
        } finally {
            mutex.unlock()
        }
    }

    companion object {
        // Finds a CLI executable on this machine; null when it is not found.
        private fun resolvePath(executable: String): String? =
            ExecutableFinder.findExecutable(executable)?.toString()

        /** Output cap for the probe request. */
        private const val PROBE_MAX_OUTPUT_TOKENS = 512
    }
}
