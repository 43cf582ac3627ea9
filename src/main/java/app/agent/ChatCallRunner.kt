package app.agent

import com.altatix.ai.usage.PromptSize
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.TokenUsage
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext

/**
 * Runs a langchain4j chat call with one-shot retry on retryable errors, a streaming guard that stops a
 * silent retry once text reached the caller, one structured stderr line per failure, and one ledger row
 * per call (success and failure) via [UsageLedger]. Errors with code "AI_STOPPED" are neither logged
 * nor recorded.
 *
 * @param sanitizer redacts the provider's raw error text before it reaches stderr and the ledger.
 * @param errorMapper maps a raw provider throwable to an [AiException] with an error code and a
 *   retryable flag.
 */
class ChatCallRunner(
    private val recorder: UsageLedger,
    private val modelPrefix: String,
    private val providerName: String,
    private val sanitizer: (String) -> String = { it },
    private val errorMapper: (Throwable) -> AiException,
) {
    /** [size] and [thinking] go onto this call's ledger row. */
    suspend fun chat(
        purpose: String,
        turnId: String?,
        model: String,
        retry: Boolean = true,
        onToken: ((String) -> Unit)? = null,
        size: PromptSize = PromptSize.NONE,
        thinking: String? = null,
        /**
         * Wraps only the actual model call (the [stream] block below), never the ledger write after it
         * returns. The default is a pass-through.
         */
        send: suspend (suspend () -> ChatResponse) -> ChatResponse = { it() },
        /** Performs the actual call; it gets a token sink when [onToken] is set, else null. */
        stream: suspend (((String) -> Unit)?) -> ChatResponse,
    ): ChatResponse {
        // Trace of the calling coroutine, attached to every ledger row of this call.
        val trace = coroutineContext[TraceContext]
        // At most two attempts: the first failure may retry, and a second one always throws.
        var attempt = 0
        while (true) {
            // One-shot streaming guard: once a token has reached the caller, a silent retry would
            // stitch two generations into one visible answer.
            val sawText = AtomicBoolean(false)
            // Null without onToken, so [stream] gets no sink; empty tokens never count as seen
            // text.
            val observedTokens: ((String) -> Unit)? = onToken?.let { sink ->
                { token: String ->
                    if (token.isNotEmpty()) sawText.set(true)
                    sink(token)
                }
            }
            // Set before send too, so a failure raised in [send] before the block runs still gets
            // a latency measured from here.
            var start = System.nanoTime()

            try {
                // `start` is reset inside the block, so the recorded latency covers only the
                // executed call, not time spent in [send] before it.
                val response = send {
                    start = System.nanoTime()
                    stream(observedTokens)
                }
                val tokens = response.tokenUsage()
                // A blank or missing model name in the response falls back to the requested
                // [model].
                val modelName = response.metadata()?.modelName()?.ifBlank { null } ?: model
                val latencyMs = (System.nanoTime() - start) / 1_000_000
                // Zero when the usage carries no cached-token count.
                val cachedTokens = (tokens as? TimedTokenUsage)?.cachedTokens ?: 0L
                // A ledger failure is only logged; the answer is still returned.
                runQuietly {
                    recordSuccess(turnId, modelName, tokens, latencyMs, purpose, cachedTokens, trace, size, thinking)
                }
                return response
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                // Errors that are already AiException keep their own code and retryable flag.
                val wrapped = if (error is AiException) error else errorMapper(error)

                if (wrapped.code != "AI_STOPPED") {
                    val latencyMs = (System.nanoTime() - start) / 1_000_000
                    runQuietly {
                        recordFailure(turnId, model, latencyMs, purpose, trace, wrapped, size, thinking, error)
                    }
                    // Collapsed to one line and capped at 300 characters, so each failure stays a
                    // single stderr line.
                    val root = sanitizer(error.message.orEmpty())
                        .replace(Regex("\\s+"), " ")
                        .take(300)
                    System.err.println(
                        "AI $purpose failed (${wrapped.code}): ${error::class.simpleName}: $root",
                    )
                }
                // After streamed text a retry needs a RetryNotifier in the context; without one the
                // error is final and no longer marked retryable.
                val currentNotifier = if (sawText.get()) coroutineContext[RetryNotifier] else null
                if (sawText.get() && currentNotifier == null) {
                    throw if (wrapped.retryable) {
                        AiException(wrapped.code, wrapped.message, retryable = false)
                    } else {
                        wrapped
                    }
                }

                // `++attempt` runs only when the first two tests pass; the first retryable failure
                // makes it 1, and a second makes it 2 and throws.
                if (!retry || !wrapped.retryable || ++attempt > 1) {
                    throw wrapped
                }
                // Non-null only when text was streamed; it is called before the wait and the new
                // attempt.
                currentNotifier?.callback?.invoke()
                // attempt is always 1 here, so the wait is 2,000 ms.
                delay(2_000L * attempt)
            }
        }
    }

    private fun recordSuccess(
        turnId: String?,
        model: String,
        tokens: TokenUsage?,
        latencyMs: Long,
        purpose: String,
        cachedTokens: Long,
        trace: TraceContext?,
        size: PromptSize,
        thinking: String?,
    ) {
        // Missing usage or missing counts are recorded as zero.
        val promptTokens = tokens?.inputTokenCount()?.toLong() ?: 0L
        val completionTokens = tokens?.outputTokenCount()?.toLong() ?: 0L
        // The row's model is prefixed: prefix "chat-" and model "m" give "chat-m".
        recorder.record(
            turnId = turnId,
            model = "$modelPrefix$model",
            inputTokens = promptTokens,
            outputTokens = completionTokens,
            latencyMs = latencyMs,
            ok = true,
            purpose = purpose,
            cachedTokens = cachedTokens,
            trace = trace,
            sent = size,
            provider = providerName,
            thinking = thinking,
        )
    }

    private fun recordFailure(
        turnId: String?,
        model: String,
        latencyMs: Long,
        purpose: String,
        trace: TraceContext?,
        error: AiException,
        size: PromptSize,
        thinking: String?,
        original: Exception,
    ) {
        // Failed calls record zero tokens and the requested model, never a name reported by a
        // response.
        recorder.record(
            turnId = turnId,
            model = "$modelPrefix$model",
            inputTokens = 0,
            outputTokens = 0,
            latencyMs = latencyMs,
            ok = false,
            purpose = purpose,
            trace = trace,
            failure = error.code,
            sent = size,
            provider = providerName,
            thinking = thinking,
            // [sanitizer] also applies to the persisted message.
            failureLog = ErrorFormatter.format(original, sanitizer),
        )
    }

    /** A swallowed ledger write must never mask the real outcome. */
    private fun runQuietly(block: () -> Unit) {
        // Catches Throwable, so even an Error from the ledger is logged here instead of thrown.
        try {
            block()
        } catch (error: Throwable) {
            System.err.println("AI usage not recorded: ${error::class.simpleName}: ${error.message.orEmpty().take(300)}")
        }
    }
}
