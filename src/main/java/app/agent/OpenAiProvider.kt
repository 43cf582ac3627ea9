/*
 * Serves chat requests to OpenAI through LangChain4j, sending blocking calls and streamed calls
 * alike through callModel, which refuses when AI is unavailable, picks a thinking effort and hands
 * the work to a shared ChatCallRunner. That runner is wired to redactKey and toError. The blocking
 * models and the streaming model are built lazily from settings on first use. Every request is
 * rewritten by withTokenLimit before it reaches a model. askStreaming joins the model's callbacks
 * to a polling loop through a deferred, a handle reference and a last-activity timestamp, which
 * the callbacks and the loop share.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.usage.PromptSize
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.PartialThinking
import dev.langchain4j.model.chat.response.PartialThinkingContext
import dev.langchain4j.model.chat.response.PartialToolCall
import dev.langchain4j.model.chat.response.PartialToolCallContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiChatRequestParameters
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.milliseconds

/**
 * OpenAI over the Chat Completions endpoint.
 *
 * A streaming model serves the chat bubble, and blocking models serve the key
 * check and side-call requests.
 */
class OpenAiProvider(
    override val settings: AiSettings,
    private val ledger: UsageLedger,
    private val keyEditable: Boolean = false,
    private val baseUrl: String = settings.endpoint ?: "https://api.openai.com/v1",
) : SuspendingChatModel {

    /**
     * The runner gets a sanitizer that removes the configured key and sk- tokens from text, and a
     * mapper that turns exceptions into AiException codes; both are defined in the companion.
     */
    private val runner = ChatCallRunner(
        ledger,
        modelPrefix = "",
        providerName = "openai",
        sanitizer = { redactKey(it, settings.apiKey) },
        errorMapper = ::toError,
    )

    /**
     * Unlike the blocking models, it is configured from settings.thinking directly, so no
     * low-effort fallback applies to streaming.
     */
    private val streamModel: OpenAiStreamingChatModel by lazy { buildStreamingModel() }

    private val chatModel: OpenAiChatModel by lazy { buildChatModel() }

    // The faster model used for small side calls, built on first use and disabled
    // for the session when the provider rejects it.
    private val lightChatModel: OpenAiChatModel? by lazy { buildLightModel() }

    /**
     * It is written by ask and read by later ask calls, which may run on different threads.
     * Nothing in this class sets it back to false, so it lasts for the life of the instance.
     */
    @Volatile
    private var lightModelDisabled = false

    /**
     * keyHint is only the last four characters, and only for keys of at least 12 characters; a
     * 20-character key shows its final 4, and a 10-character key gives null.
     */
    override val status: AiStatus
        get() = AiStatus(
            available = settings.available,
            provider = "OpenAI",
            model = settings.model,
            keySource = settings.keySource,
            priced = ledger.isPriced(settings.model),
            lightModel = settings.lightModel,
            keyHint = settings.apiKey?.takeIf { it.length >= 12 }?.takeLast(4),
            keySaved = settings.keySaved,
            keyEditable = keyEditable,
            thinking = settings.thinking,
            providerId = "openai",
        )

    override suspend fun chat(request: ChatRequest): ChatResponse {
        // Runs on the configured model, not the light one.
        return callModel("key-check", null, settings.model, false) {
            // retry is false here, unlike ask and askStreaming, so the runner gets one attempt.
            runInterruptible(Dispatchers.IO) { chatModel.chat(withTokenLimit(request)) }
        }
    }

    // Side calls take the light model when one is set and works. A failure that names
    // the model itself disables it for the session, so a bad choice costs one retry in
    // this process before the main model answers.
    override suspend fun ask(purpose: String, request: ChatRequest, turnId: String?): ChatResponse {
        // lightModelDisabled is checked before the light model is ever touched, so once it is set,
        // later side calls go straight to the main model.
        if (settings.available && settings.lightModel != null && !lightModelDisabled) {
            try {
                val lightModel = settings.lightModel
                return callModel(
                    purpose,
                    turnId,
                    lightModel,
                    size = PromptSize.measure(request),
                ) {
                    // The !! holds because buildLightModel returns null only when
                    // settings.lightModel is null, which the guard above excludes.
                    runInterruptible(Dispatchers.IO) { lightChatModel!!.chat(withTokenLimit(request)) }
                }
            } catch (error: AiException) {
                // Auth failures and AI_OFF would fail on the main model too, so they propagate
                // instead of falling back.
                if (error.code in setOf("AI_PROVIDER_AUTH", "AI_OFF")) throw error
                // Other AiException codes, such as a timeout or rate limit, fall through to the
                // main model without disabling the light one. Exceptions that are not AiException
                // are not caught here.
                if (error.code in setOf("AI_MODEL_NOT_FOUND", "AI_THINKING_UNSUPPORTED", "AI_PROVIDER_ERROR")) {
                    lightModelDisabled = true
                }
            }
        }
        val model = settings.model
        return callModel(
            purpose,
            turnId,
            model,
            size = PromptSize.measure(request),
        ) {
            runInterruptible(Dispatchers.IO) { chatModel.chat(withTokenLimit(request)) }
        }
    }

    override suspend fun askStreaming(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        shouldStop: () -> Boolean,
        onToken: ((String) -> Unit)?,
    ): ChatResponse {
        // The bubble's model call streams answer text as it generates; the deferred
        // completes on the finished response. The handle is held only to cancel a
        // stalled stream: each callback refreshes a last-activity instant, so the
        // watchdog measures the gap since the newest callback, not time since the
        // request started. The loop checks the stop gate between polls.
        return callModel(
            purpose, turnId, settings.model, retry = true,
            onToken = onToken, size = PromptSize.measure(request)
        ) { relay ->
            if (shouldStop()) throw AiException("AI_STOPPED", "Stopped.")
            // It completes from the model's callback thread, with a response or an error, and is
            // awaited by the polling loop below.
            val done = CompletableDeferred<ChatResponse>()
            val handle = AtomicReference<StreamingHandle>()
            // It starts at the request time, so the stall limit also covers the wait before the
            // first callback arrives.
            val lastEventAt = AtomicLong(System.nanoTime())
            try {
                // The streaming call blocks while it dispatches, so it runs on the IO dispatcher.
                runInterruptible(Dispatchers.IO) {
                    // runInterruptible returns once the call has been dispatched; the answer then
                    // arrives only through these callbacks.
                    streamModel.chat(withTokenLimit(request), object : StreamingChatResponseHandler {
                        override fun onPartialResponse(partialResponse: PartialResponse, context: PartialResponseContext) {
                            val streaming = context.streamingHandle()
                            // Text is relayed only while the deferred is still open, so chunks
                            // that arrive after completion or cancellation are dropped.
                            if (updateHandle(handle, lastEventAt, done, streaming)) {
                                try {
                                    relay?.invoke(partialResponse.text())
                                } catch (error: Exception) {
                                    // A relay failure ends the wait: await then rethrows this
                                    // error.
                                    done.completeExceptionally(error)
                                }
                            }
                        }

                        // Tool-call and thinking chunks relay nothing, but they still count as
                        // activity for the stall watchdog.
                        override fun onPartialToolCall(partialToolCall: PartialToolCall, context: PartialToolCallContext) {
                            updateHandle(handle, lastEventAt, done, context.streamingHandle())
                        }

                        override fun onPartialThinking(partialThinking: PartialThinking, context: PartialThinkingContext) {
                            updateHandle(handle, lastEventAt, done, context.streamingHandle())
                        }

                        override fun onCompleteResponse(completeResponse: ChatResponse) {
                            done.complete(completeResponse)
                        }

                        override fun onError(error: Throwable) {
                            done.completeExceptionally(error)
                        }
                    })
                }

                // The loop polls every 100 ms, so a stop request or a stall is noticed within
                // about that long.
                while (!done.isCompleted) {
                    if (shouldStop()) throw AiException("AI_STOPPED", "Stopped.")
                    val elapsed = System.nanoTime() - lastEventAt.get()
                    // The stall limit is the configured timeout plus 5 seconds; with a 60 s
                    // timeout, the stream fails after 65 s with no callback.
                    val timeout = settings.timeout.toNanos() + 5_000_000_000L
                    if (elapsed > timeout) {
                        throw AiException("AI_TIMEOUT", "OpenAI stopped responding. Try again.", true)
                    }
                    delay(100.milliseconds)
                }
                // It returns the completed response or rethrows the error stored by onError or by
                // a relay failure.
                done.await()
            } finally {
                // Release the deferred and stop the stream whether the call finished or failed.
                done.cancel()
                // A callback can still arrive after this point; updateHandle sees the cancelled
                // deferred and cancels that stream's handle.
                handle.get()?.cancel()
            }
        }
    }

    /**
     * Every public call goes through this method, so the availability check always runs before any
     * model is built or contacted.
     */
    private suspend fun callModel(
        purpose: String,
        turnId: String?,
        model: String,
        retry: Boolean = true,
        onToken: ((String) -> Unit)? = null,
        size: PromptSize = PromptSize.NONE,
        call: suspend (((String) -> Unit)?) -> ChatResponse,
    ): ChatResponse {
        if (!settings.available) {
            throw AiException("AI_OFF", "AI is off. Add an OpenAI API key in the app's AI settings.")
        }
        // Calls without a token stream use low effort unless thinking is left at default.
        val effective = if (onToken == null && settings.thinking != "default") "low" else settings.thinking
        return runner.chat(purpose, turnId, model, retry, onToken, size, thinking = effective, stream = call)
    }

    // The output ceiling moves to max_completion_tokens; the request's value wins when
    // present, otherwise the configured ceiling applies.
    private fun withTokenLimit(request: ChatRequest): ChatRequest {
        // overrideWith copies the request's parameters into OpenAI-specific ones. maxOutputTokens
        // is cleared so only max_completion_tokens carries the limit; a request asking for 512
        // sends 512.
        return request.toBuilder()
            .parameters(
                OpenAiChatRequestParameters.builder()
                    .overrideWith(request.parameters())
                    .maxOutputTokens(null)
                    .maxCompletionTokens(request.maxOutputTokens() ?: settings.maxOutputTokens)
                    .build(),
            )
            .build()
    }

    /**
     * It records the newest handle and the activity time, and cancels the stream at once if the
     * deferred was already cancelled. It returns true only while the deferred is still open.
     */
    private fun updateHandle(
        handle: AtomicReference<StreamingHandle>,
        lastEventAt: AtomicLong,
        done: CompletableDeferred<ChatResponse>,
        streamingHandle: StreamingHandle,
    ): Boolean {
        handle.set(streamingHandle)
        lastEventAt.set(System.nanoTime())
        if (done.isCancelled) streamingHandle.cancel()
        return done.isCompleted.not()
    }

    private fun buildStreamingModel(): OpenAiStreamingChatModel {
        val builder = OpenAiStreamingChatModel.builder()
            .baseUrl(baseUrl)
            .apiKey(settings.apiKey)
            .modelName(settings.model)
            .maxCompletionTokens(settings.maxOutputTokens)
            .timeout(settings.timeout)
            .store(false)
        // When thinkingEffort returns null, no reasoning effort is set and the model's own default
        // applies.
        thinkingEffort(settings.model, settings.thinking)?.let { builder.reasoningEffort(it) }
        return builder.build()
    }

    private fun buildChatModel(): OpenAiChatModel {
        return createChatModel(settings.model)
    }

    private fun buildLightModel(): OpenAiChatModel? {
        val name = settings.lightModel ?: return null
        return createChatModel(name)
    }

    /**
     * Blocking models share every setting except the model name, so the main and light models
     * differ only in which model they ask for.
     */
    private fun createChatModel(modelName: String): OpenAiChatModel {
        // Blocking models use low effort unless thinking is left at default.
        val builder = OpenAiChatModel.builder()
            .baseUrl(baseUrl)
            .apiKey(settings.apiKey)
            .modelName(modelName)
            .maxCompletionTokens(settings.maxOutputTokens)
            .timeout(settings.timeout)
            .store(false)
            .maxRetries(0)
        val blockingEffort = if (settings.thinking == "default") "default" else "low"
        // Passing "low" through thinkingEffort still drops the parameter for non-reasoning models,
        // so "gpt-4o" gets no effort at all.
        thinkingEffort(modelName, blockingEffort)?.let { builder.reasoningEffort(it) }
        return builder.build()
    }

    companion object Helpers {
        fun thinkingEffort(model: String, thinking: String): String? {
            // Only reasoning-capable models accept the parameter, so the app sends
            // what fits or nothing at all.
            if (thinking == "default") return null
            val name = model.lowercase()
            // matches needs the whole name to fit, so "o3" and "o4-mini" count as reasoning, and
            // so does anything starting with "gpt-5", such as "gpt-5.1".
            val reasoning = name.startsWith("gpt-5") || name.matches(Regex("o[134](?:-.*)?"))
            if (!reasoning) return null
            // Minimal only fits the base GPT-5 family; other models step up to low.
            if (thinking == "minimal" && !name.matches(Regex("gpt-5(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?"))) {
                // "gpt-5-mini" and "gpt-5-2025-01-01" keep "minimal", while "gpt-5.1" and "o3" are
                // raised to "low".
                return "low"
            }
            return thinking
        }

        fun redactKey(text: String, apiKey: String?): String {
            // The exact key is replaced first, then any sk- token, so keys without that prefix are
            // covered as well.
            val stripped = if (apiKey.isNullOrBlank()) text else text.replace(apiKey, "…")
            return stripped.replace(Regex("sk-[A-Za-z0-9_-]+"), "…")
        }

        fun toError(error: Throwable): AiException {
            // Walks the cause chain so wrapped framework exceptions are matched too.
            val text = generateSequence(error) { it.cause }
                .joinToString(" ") { "${it::class.simpleName} ${it.message.orEmpty()}" }
                .lowercase()
            // The branches are tested in order. Auth comes before quota, and insufficient_quota
            // comes before the generic quota check, so an exhausted quota gets its own message.
            // Only the rate-limit, timeout and unavailable cases pass true as the third argument.
            return when {
                // The numbers are searched in the joined class names and messages of the whole
                // cause chain, in lowercase.
                StandaloneNumberMatcher.containsNumber(text, 401) || StandaloneNumberMatcher.containsNumber(text, 403) || "authentication" in text || "invalid_api_key" in text ->
                    AiException("AI_PROVIDER_AUTH", "OpenAI refused the API key. Check the key in the app's AI settings.")
                "insufficient_quota" in text ->
                    AiException("AI_RATE_LIMITED", "OpenAI says this key's quota is used up. Check the plan and billing for the key.")
                StandaloneNumberMatcher.containsNumber(text, 429) || "rate_limit" in text || "quota" in text ->
                    AiException("AI_RATE_LIMITED", "OpenAI's rate limit or quota was reached. Wait a moment and try again.", true)
                StandaloneNumberMatcher.containsNumber(text, 404) || "model_not_found" in text ->
                    AiException("AI_MODEL_NOT_FOUND", "OpenAI does not offer that model for this key. Check the model in the app's AI settings.")
                "reasoning_effort" in text ->
                    AiException("AI_THINKING_UNSUPPORTED", "This model refused the thinking setting. Choose default thinking in the app's AI settings.")
                "timeout" in text || "timed out" in text ->
                    AiException("AI_TIMEOUT", "OpenAI took too long to answer. Try again.", true)
                // Server status codes are tested after the timeout text, so a message that
                // mentions both a timeout and 503 maps to AI_TIMEOUT.
                StandaloneNumberMatcher.containsNumber(text, 500) || StandaloneNumberMatcher.containsNumber(text, 502) || StandaloneNumberMatcher.containsNumber(text, 503) || StandaloneNumberMatcher.containsNumber(text, 504) ||
                    "connectexception" in text ->
                    AiException("AI_PROVIDER_UNAVAILABLE", "OpenAI is unavailable right now. Try again shortly.", true)
                else -> AiException("AI_PROVIDER_ERROR", "The request to OpenAI failed.")
            }
        }

    }
}
