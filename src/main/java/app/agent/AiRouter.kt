package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ProviderStatus
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Path

/**
 * The [ChatModel] the program talks to. It builds the provider that [AiSettings.provider] names,
 * and a second one for background asks when [AiSettings.lightProvider] names one, and builds both
 * again when the settings change.
 *
 * @param keyFor the API key of a provider other than the active one, such as the light provider.
 * @param findExecutable the path of a CLI's executable, or null when it is not found.
 */
class AiRouter(
    settings: AiSettings,
    private val ledger: UsageLedger,
    /** Working folder of the CLI providers. */
    private val workDir: Path,
    private val env: Map<String, String> = System.getenv(),
    private val keyFor: (String) -> String? = { provider ->
        AiSettings.apiKeyEnvVars(provider).firstNotNullOfOrNull { env[it]?.takeIf { key -> key.isNotBlank() } }
    },
    private val findExecutable: (String) -> String? = { ExecutableFinder.findExecutable(it, env)?.toString() },
) : ChatModel {

    /** One settings snapshot with the providers built from it. */
    private class Route(val settings: AiSettings, val main: SuspendingChatModel, val light: SuspendingChatModel?)

    @Volatile private var route = routeFor(settings)

    override val settings: AiSettings get() = route.settings

    override val status: AiStatus
        get() {
            val current = route
            val settings = current.settings
            return current.main.status.copy(
                providerId = settings.provider,
                providers = AiSettings.PROVIDERS.map { providerStatus(it, settings) },
                endpoint = settings.endpoint,
                readRepoRules = settings.readRepoRules,
                lightProvider = settings.lightProvider,
            )
        }

    /** Switches to [settings]: the providers are built again from them. */
    fun updateSettings(settings: AiSettings) {
        route = routeFor(settings)
    }

    /** One plain call through the main provider, as a check that it works. */
    suspend fun chat(request: ChatRequest): ChatResponse = route.main.chat(request)

    /** One plain call through the light provider, or the main one when there is none. */
    suspend fun chatLight(request: ChatRequest): ChatResponse = route.let { it.light ?: it.main }.chat(request)

    // Background asks go to the light provider when there is one.
    override suspend fun ask(caption: String, request: ChatRequest, turnId: String?): ChatResponse =
        route.let { it.light ?: it.main }.ask(caption, request, turnId)

    override suspend fun askStreaming(
        caption: String, request: ChatRequest, turnId: String?,
        isCancelled: () -> Boolean, onChunk: ((String) -> Unit)?,
    ): ChatResponse = route.main.askStreaming(caption, request, turnId, isCancelled, onChunk)

    private fun routeFor(settings: AiSettings): Route =
        Route(settings, build(settings), settings.lightProvider?.let { build(lightSettings(settings, it)) })

    private fun build(settings: AiSettings): SuspendingChatModel = when (settings.provider) {
        AiSettings.OPENAI -> OpenAiProvider(settings, ledger, keyEditable = true)
        AiSettings.LOCAL -> LocalAiProvider(settings, ledger)
        in AiSettings.PRINTED -> PrintedCliChatModel(settings, ledger, workDir, env)
        in AiSettings.ACPS -> CliChatModel(settings, ledger, workDir, env)
        else -> GeminiProvider(settings, ledger, keyEditable = true)
    }

    /**
     * The light provider's settings: the main settings with that provider's own key, default
     * models, executable and credential description.
     */
    private fun lightSettings(main: AiSettings, provider: String): AiSettings {
        val model = AiSettings.defaultModel(provider)
        // The local runtime's address stays with it: an API light provider keeps its own.
        val endpoint = main.endpoint.takeUnless { main.provider == AiSettings.LOCAL && provider in AiSettings.APIS }
            ?: if (provider == AiSettings.LOCAL) AiSettings.DEFAULT_LOCAL_ENDPOINT else null
        return main.copy(
            apiKey = keyFor(provider),
            keySource = if (provider in AiSettings.APIS) AiSettings.apiKeyEnvVars(provider).joinToString(" or ")
            else AiSettings.describeCredentialSource(provider, endpoint),
            model = model,
            lightModel = AiSettings.resolveLightModel(provider, model, null),
            keySaved = false,
            provider = provider,
            cliPath = AiSettings.cliCommand(provider)?.let(findExecutable),
            endpoint = endpoint,
            lightProvider = null,
        )
    }

    /** Whether [provider] has what it needs: its key, its endpoint or its executable. */
    private fun providerStatus(provider: String, settings: AiSettings): ProviderStatus {
        val spec = AcpAgentRegistry.byChatProvider[provider]
        val ready = when {
            provider == settings.provider -> settings.available
            provider in AiSettings.APIS -> keyFor(provider) != null
            provider == AiSettings.LOCAL -> !(settings.endpoint ?: AiSettings.DEFAULT_LOCAL_ENDPOINT).isBlank()
            else -> AiSettings.cliCommand(provider)?.let(findExecutable) != null
        }
        return ProviderStatus(
            id = provider,
            label = labelOf(provider),
            ready = ready,
            detail = if (provider in AiSettings.APIS) AiSettings.apiKeyEnvVars(provider).joinToString(" or ")
            else AiSettings.describeCredentialSource(provider, settings.endpoint),
            needsKey = provider in AiSettings.APIS,
            signIn = spec?.signInCommand ?: AiSettings.cliCommand(provider),
            kind = when {
                provider == AiSettings.LOCAL -> ProviderStatus.LOCAL
                spec != null -> if (spec.subscription) ProviderStatus.SUBSCRIPTION else ProviderStatus.KEY
                provider in AiSettings.APIS -> ProviderStatus.KEY
                else -> ProviderStatus.SUBSCRIPTION
            },
            sendsTo = spec?.sendsTo,
        )
    }

    companion object {
        /** The product name of each CLI provider, by provider id. */
        fun cliNames(): Map<String, String> =
            AiSettings.PRINTED.associateWith { ProviderBase.forId(it).name } +
                AcpAgentRegistry.byChatProvider.mapValues { it.value.label }

        private fun labelOf(provider: String): String = when (provider) {
            AiSettings.GEMINI -> "Gemini"
            AiSettings.OPENAI -> "OpenAI"
            AiSettings.LOCAL -> "Local"
            else -> cliNames()[provider] ?: provider
        }
    }
}
