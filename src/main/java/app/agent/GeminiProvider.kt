package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.usage.PromptSize

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.googleai.GeminiThinkingConfig
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiTokenUsage
import dev.langchain4j.model.output.TokenUsage

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible

/**
 * Chat provider backed by Gemini: single calls and streamed calls, with the
 * SDK's failures translated into [AiException]s and each call's usage recorded.
 */
internal class GeminiProvider(
    settings: AiSettings,
    private val usageRecorder: UsageLedger,
    private val keyEditable: Boolean,
) : SuspendingChatModel {
    /**
     * Each read of holder sees one whole settings snapshot, together with the models built lazily
     * from it.
     */
    @Volatile private var holder = ModelHolder(settings)

    override val settings: AiSettings get() = holder.settings

    /**
     * A key tail is shown only for keys of at least 12 characters, and then only their last 4.
     */
    override val status: AiStatus
        get() = AiStatus(
            available = settings.available,
            provider = "Gemini",
            model = settings.model,
            keySource = settings.keySource,
            priced = usageRecorder.isPriced(settings.model),
            lightModel = settings.lightModel,
            keyHint = settings.apiKey?.takeIf { it.length >= 12 }?.takeLast(4),
            keySaved = settings.keySaved,
            keyEditable = keyEditable,
            thinking = settings.thinking,
        )

    override suspend fun ask(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
    ): ChatResponse {
        // The block passed to runInterruptible is not suspending, so the trace has to be read
        // here, before the switch to the IO dispatcher.
        val trace = currentCoroutineContext()[TraceContext]
        return runInterruptible(Dispatchers.IO) { chatWithFallback(purpose, request, turnId, trace) }
    }

    private fun chatWithFallback(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        trace: TraceContext?,
    ): ChatResponse {
        // The light model is skipped when the settings name none, and after it has been marked
        // unusable.
        val light = holder.lightChatModel.takeUnless { holder.lightUnusable }
        if (light != null) {
            try {
                // lightModel is non-null here, because lightChatModel is built only when the
                // settings name a light model.
                return attemptWithRetry(
                    purpose,
                    turnId,
                    holder.settings.lightModel!!,
                    trace,
                    PromptSize.measure(request),
                    thinkingFor("minimal"),
                ) { light.chat(request) }
            } catch (e: AiException) {
                // Any other code, such as a rate limit, timeout or unavailable error after its
                // retries, falls through to the main model for this call only. The light model
                // stays in use for later calls.
                when (e.code) {
                    // The user's problem, not the variant's — the main model
                    // would fail the same way.
                    "AI_PROVIDER_AUTH", "AI_OFF" -> throw e
                    // The light model itself can't serve this request: use the
                    // main model below from now on instead of failing a call the
                    // user's configured model would answer.
                    "AI_MODEL_NOT_FOUND", "AI_THINKING_UNSUPPORTED", "AI_PROVIDER_ERROR" -> {
                        // The flag belongs to the current holder, so a new holder built from other
                        // settings tries the light model again.
                        holder.lightUnusable = true
                        System.err.println(
                            "AI: ${holder.settings.lightModel} is not usable (${e.code}); " +
                                "using ${holder.settings.model} for titles and summaries.",
                        )
                    }
                }
            }
        }
        return attemptWithRetry(
            purpose,
            turnId,
            settings.model,
            trace,
            PromptSize.measure(request),
            thinkingFor("low"),
        ) { holder.chatModel.chat(request) }
    }

    // Key check: one plain call through the main model, without the light-model fallback.
    override suspend fun chat(request: ChatRequest): ChatResponse =
        runInterruptible(Dispatchers.IO) {
            // The trace and the turn id are null, so this call is recorded with
            // "key-check" alone.
            attemptWithRetry(
                "key-check",
                null,
                settings.model,
                null,
                PromptSize.measure(request),
                thinkingFor("low"),
            ) { holder.chatModel.chat(request) }
        }

    /** The call site's thinking level, unless the settings ask for the API's default. */
    private fun thinkingFor(fallback: String): String =
        if (settings.thinking == "default") "default" else fallback

    // Streaming: a blocking call on the IO dispatcher, waited for here with the
    // stop flag and a timeout.

    override suspend fun askStreaming(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        shouldStop: () -> Boolean,
        onText: ((String) -> Unit)?,
    ): ChatResponse {
        // The trace is read here because the blocking block below cannot read the coroutine
        // context.
        val trace = currentCoroutineContext()[TraceContext]
        return runInterruptible(Dispatchers.IO) {
            streamChatSync(purpose, request, turnId, shouldStop, onText ?: {}, trace)
        }
    }
    private fun streamChatSync(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        shouldStop: () -> Boolean,
        onText: (String) -> Unit,
        trace: TraceContext?,
    ): ChatResponse {
        val streamStarted = AtomicBoolean(false)
        // Only non-empty text marks the stream as started, so empty chunks still allow a retry.
        // The flag is set from the stream callback and read by the retry loop, which is why it is
        // atomic.
        val onStreamText: (String) -> Unit = { text -> if (text.isNotEmpty()) streamStarted.set(true); onText(text) }
        // The usage record labels the call with the settings' own thinking level, which is the
        // level the streaming model was built with.
        return attemptWithRetry(
            purpose,
            turnId,
            settings.model,
            trace,
            PromptSize.measure(request),
            settings.thinking,
            streamStarted = streamStarted::get,
        ) {
            // Backstop: the watchdog waits five seconds past the configured timeout.
            ChatStreamWaiter.awaitResponse(
                { handler: StreamingChatResponseHandler -> holder.streamModel.chat(request, handler) },
                settings.timeout.plusNanos(5_000_000_000L),
                { timeoutError() },
                shouldStop,
                onStreamText,
            )
        }
    }

    /** The error reported when the stream watchdog's timer trips. */
    private fun timeoutError() =
        AiException(
            "AI_TIMEOUT",
            "Gemini stopped responding for ${settings.timeout.seconds} s. Try again.",
            retryable = true,
        )

    /**
     * Runs one call and records its usage on success and on failure (with no
     * tokens). A retryable failure is retried up to twice, after 2 s and then
     * 4 s, unless a stream has already shown text.
     */
    private fun attemptWithRetry(
        purpose: String,
        turnId: String?,
        modelName: String,
        trace: TraceContext?,
        size: PromptSize,
        thinking: String,
        // Whether a stream has already shown text: a failure after that is not retried.
        streamStarted: () -> Boolean = { false },
        call: () -> ChatResponse,
    ): ChatResponse {
        // This is checked before any call. AI_OFF is thrown outside the retry loop, and the
        // light-model path rethrows it.
        if (!settings.available) {
            throw AiException("AI_OFF", "AI is off. Add a Gemini API key in the app's AI settings.")
        }
        var attempt = 0
        while (true) {
            val started = System.nanoTime()
            try {
                val response = call()
                // A missing token usage is counted as zero in and zero out.
                val (tokensIn, tokensOut) = tokenCounts(response.tokenUsage())
                // The model the response names, else the one asked for.
                val actualModel = response.metadata()?.modelName() ?: modelName
                // If recording the usage fails, that failure is logged and does not fail a
                // response that already succeeded.
                runCatching {
                    usageRecorder.record(
                        purpose = purpose,
                        model = actualModel,
                        inputTokens = tokensIn,
                        outputTokens = tokensOut,
                        latencyMs = (System.nanoTime() - started) / 1_000_000,
                        ok = true,
                        turnId = turnId,
                        trace = trace,
                        sent = size,
                        provider = "gemini",
                        thinking = thinking,
                    )
                }.onFailure { e ->
                    System.err.println("AI usage not recorded: ${e::class.simpleName}: ${e.message.orEmpty().take(300)}")
                }
                return response
            } catch (e: Exception) {
                // AiExceptions pass through unchanged, such as the watchdog's timeout or a stop.
                // Any other exception is classified from its message.
                val mapped = e as? AiException ?: toAiException(e)
                // A user-initiated Stop is not a provider failure.
                if (mapped.code != "AI_STOPPED") {
                    // A recording failure here is swallowed, so the mapped error is still the one
                    // that gets thrown.
                    runCatching {
                        usageRecorder.record(
                            purpose = purpose,
                            model = modelName,
                            inputTokens = 0L,
                            outputTokens = 0L,
                            latencyMs = (System.nanoTime() - started) / 1_000_000,
                            ok = false,
                            turnId = turnId,
                            trace = trace,
                            failure = mapped.code,
                            sent = size,
                            provider = "gemini",
                            thinking = thinking,
                            failureLog = ErrorFormatter.format(e) { text ->
                                // Mask the key itself, then any key passed as a URL parameter.
                                val key = settings.apiKey?.takeIf { it.isNotBlank() }
                                keyParam.replace(if (key == null) text else text.replace(key, "\u2026"), "key=\u2026")
                            },
                        )
                    }
                    // Log the failure with keys redacted.
                    System.err.println(
                        "AI $purpose failed (${mapped.code}): ${e::class.simpleName}: " +
                            redactKeys(e.message).take(300),
                    )
                }
                // Once the stream has shown text, a retry would repeat it:
                // fail without retrying.
                if (mapped.retryable && streamStarted()) {
                    // The error is rethrown as non-retryable, so no caller repeats the text the
                    // stream has already shown either.
                    throw AiException(mapped.code, mapped.message, retryable = false)
                }
                // Because the counter is pre-incremented, there are at most three calls. The first
                // retry waits 2 s and the second waits 4 s.
                if (mapped.retryable && ++attempt <= 2) {
                    // This sleep runs inside runInterruptible, so cancelling the coroutine
                    // interrupts it. The InterruptedException leaves the loop, because it is
                    // thrown outside the try.
                    Thread.sleep(2_000L * attempt)
                    continue
                }
                throw mapped
            }
        }
    }

    /** The models built from one settings snapshot, each on first use. */
    private class ModelHolder(val settings: AiSettings) {
        // Set once the light model failed in a way the main model can cover.
        @Volatile
        var lightUnusable: Boolean = false

        // Streaming model, with the settings' own thinking level.
        val streamModel: StreamingChatModel by lazy {
            // Unlike the chat models, this one uses settings.thinking as it is, with no fallback
            // level per call site.
            GoogleAiGeminiStreamingChatModel.builder()
                .apiKey(settings.apiKey)
                .modelName(settings.model)
                .maxOutputTokens(settings.maxOutputTokens)
                .timeout(settings.timeout)
                .apply { settings.endpoint?.let { baseUrl(it) } }
                .apply { thinkingConfigFor(settings.model, settings.thinking)?.let { thinkingConfig(it) } }
                .returnThinking(true)
                .sendThinking(true)
                .build()
        }

        // Main model for single calls.
        val chatModel: ChatModel by lazy { buildChatModel(settings.model, "low") }

        // Light model for titles and summaries, when the settings name one.
        val lightChatModel: ChatModel? by lazy {
            // This is null when the settings name no light model.
            settings.lightModel?.let { buildChatModel(it, "minimal") }
        }

        /**
         * Builds a chat model with the call site's thinking level, or with no
         * thinking config when the settings ask for the API's default.
         */
        private fun buildChatModel(modelName: String, fallbackThinking: String): ChatModel =
            GoogleAiGeminiChatModel.builder()
                .apiKey(settings.apiKey)
                .modelName(modelName)
                .maxOutputTokens(settings.maxOutputTokens)
                .timeout(settings.timeout)
                .apply { settings.endpoint?.let { baseUrl(it) } }
                .apply {
                    // This mirrors thinkingFor, so the built model and the usage record name the
                    // same level.
                    thinkingConfigFor(modelName, if (settings.thinking == "default") "default" else fallbackThinking)
                        ?.let { thinkingConfig(it) }
                }
                .returnThinking(true)
                .sendThinking(true)
                .build()
    }

    companion object {
        // Thinking token budgets for Gemini 2.5 models, by level.
        private val thinkingBudgets = mapOf("minimal" to 512, "low" to 1024, "medium" to 4096, "high" to 16384)

        // An API key passed as a URL parameter.
        private val keyParam = Regex("key=[^&\\s]+")

        /**
         * The thinking config for a model and level: a named level for Gemini 3
         * and `-latest` models, a token budget for Gemini 2.5, and none for the
         * `default` level or other models.
         */
        fun thinkingConfigFor(modelName: String, level: String): GeminiThinkingConfig? {
            // Returning no config leaves the thinking level to the API's default.
            if (level == "default") return null
            // Example: "models/Gemini-2.5-Flash" is checked as "gemini-2.5-flash".
            val name = modelName.lowercase().removePrefix("models/")
            // Names ending in "-latest" are given named levels, the same as Gemini 3 models.
            val gemini3 = name.startsWith("gemini-3") || name.endsWith("-latest")
            return when {
                // Pro models take only low or high.
                gemini3 && "pro" in name -> GeminiThinkingConfig.builder()
                    .thinkingLevel(if (level == "minimal" || level == "low") "low" else "high")
                    .build()
                gemini3 -> GeminiThinkingConfig.builder().thinkingLevel(level).build()
                // The level must be a key of thinkingBudgets; getValue throws for any other level.
                name.startsWith("gemini-2.5") -> GeminiThinkingConfig.builder().thinkingBudget(thinkingBudgets.getValue(level)).build()
                else -> null // other models: no thinking config
            }
        }

        /**
         * Input and output token counts. Thinking tokens are added to the
         * output when the reported total shows they are not already in it.
         */
        fun tokenCounts(usage: TokenUsage?): Pair<Long, Long> {
            val input = usage?.inputTokenCount()?.toLong() ?: 0L
            val output = usage?.outputTokenCount()?.toLong() ?: 0L
            val thoughts = (usage as? GoogleAiGeminiTokenUsage)?.thoughtsTokenCount()?.toLong() ?: 0L
            val total = usage?.totalTokenCount()?.toLong()
            // Example: input 100, output 50, thoughts 30. A total of 180 shows the thoughts were
            // not in the output, so the result is 100 to 80. A total of 150 shows they were
            // already counted, so it stays 100 to 50. With no total reported, the thoughts are
            // added.
            return if (thoughts > 0 && (total == null || total >= input + output + thoughts)) {
                input to output + thoughts
            } else {
                input to output
            }
        }

        fun toAiException(e: Throwable): AiException {
            // The message and its cause's message are joined and lowercased, so each pattern below
            // matches in either one, in any case.
            val message = (e.message.orEmpty() + " " + (e.cause?.message.orEmpty())).lowercase()
            return when {
                // A rejected thinking setting says which setting to change.
                "thinking" in message && (StandaloneNumberMatcher.containsNumber(message, 400) || "invalid" in message) -> AiException(
                    "AI_THINKING_UNSUPPORTED",
                    "This model refused the thinking setting. Set WTFCODE_AI_THINKING=default and restart the CLI.",
                )
                "api key" in message || "api_key" in message || StandaloneNumberMatcher.containsNumber(message, 401) ||
                    StandaloneNumberMatcher.containsNumber(message, 403) ||
                    "permission" in message -> AiException("AI_PROVIDER_AUTH", "Gemini refused the API key. Check the key in the app's AI settings.")
                // A per-day quota will not clear in the seconds a retry waits.
                "perday" in message && ("quota" in message || "resource_exhausted" in message) -> AiException(
                    "AI_RATE_LIMITED",
                    "Gemini's daily quota for this key is used up. Try again tomorrow, or use another key or model.",
                )
                // This comes after the per-day check, so a daily quota is not retried. It also
                // comes before the 404 and timeout checks, so a message that names several of
                // these is treated as rate limited.
                StandaloneNumberMatcher.containsNumber(message, 429) || "quota" in message || "rate limit" in message || "rate_limit" in message ||
                    "ratelimit" in message || "resource_exhausted" in message -> AiException(
                    "AI_RATE_LIMITED",
                    "Gemini's rate limit or quota was reached. Wait a moment and try again.",
                    retryable = true,
                )
                StandaloneNumberMatcher.containsNumber(message, 404) || ("not found" in message && "model" in message) -> AiException(
                    "AI_MODEL_NOT_FOUND",
                    "Gemini does not know that model. Check the model in the app's AI settings.",
                )
                "timeout" in message || "timed out" in message -> AiException(
                    "AI_TIMEOUT",
                    "Gemini took too long to answer. Try again.",
                    retryable = true,
                )
                StandaloneNumberMatcher.containsNumber(message, 500) || StandaloneNumberMatcher.containsNumber(message, 502) ||
                    StandaloneNumberMatcher.containsNumber(message, 503) ||
                    "unavailable" in message || "overloaded" in message -> AiException(
                    "AI_PROVIDER_UNAVAILABLE",
                    "Gemini is unavailable right now. Try again shortly.",
                    retryable = true,
                )
                // Anything else gets a neutral message.
                else -> AiException("AI_PROVIDER_ERROR", "The request to Gemini failed.")
            }
        }

        /** A message on one line, with any key passed as a URL parameter masked. */
        fun redactKeys(message: String?): String =
            keyParam.replace(Regex("\\s+").replace(message.orEmpty(), " "), "key=\u2026")
    }
}
