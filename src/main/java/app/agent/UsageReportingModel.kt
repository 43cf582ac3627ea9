/*
 * Decorates a ChatModel so that both ask paths go through callAndReport, which times the delegate
 * call and passes a ModelUse to the callback. Settings and status come straight from the delegate,
 * and switching the model choice keeps the reporting wrapper.
 */
package app.agent

import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * Wraps a model so each completed ask reports its caption, model, wall time and token counts to
 * onUsage. A call that throws reports nothing.
 */
class UsageReportingModel(
    private val delegate: ChatModel,
    private val onUsage: (ModelUse) -> Unit,
) : ChatModel {
    override val settings get() = delegate.settings

    override val status get() = delegate.status

    override suspend fun ask(
        caption: String,
        request: ChatRequest,
        turnId: String?
    ): ChatResponse = callAndReport(caption) { delegate.ask(caption, request, turnId) }

    override suspend fun askStreaming(
        caption: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onToken: ((String) -> Unit)?,
    ): ChatResponse = callAndReport(caption) {
        delegate.askStreaming(caption, request, turnId, cancelled, onToken)
    }

    override fun withModelChoice(choice: ModelChoice): ChatModel {
        val switched = delegate.withModelChoice(choice)
        // If the delegate returns itself, this wrapper is reused; otherwise the new model is
        // wrapped with the same onUsage, so reporting carries over after the switch.
        return if (switched === delegate) this else UsageReportingModel(switched, onUsage)
    }

    private suspend fun callAndReport(
        caption: String,
        block: suspend () -> ChatResponse,
    ): ChatResponse {
        val startedAt = System.nanoTime()
        val response = block()
        val usage = response.tokenUsage()
        // Elapsed nanoseconds are divided by one million, so 2_500_000 ns reports 2 ms. A missing
        // usage object or a missing count reports zero tokens.
        onUsage(
            ModelUse(
                purpose = caption,
                model = delegate.settings.model,
                millis = (System.nanoTime() - startedAt) / 1_000_000,
                inputTokens = usage?.inputTokenCount()?.toLong() ?: 0L,
                outputTokens = usage?.outputTokenCount()?.toLong() ?: 0L,
            ),
        )
        return response
    }
}
