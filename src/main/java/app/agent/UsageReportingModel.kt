package app.agent

import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * Wraps a model so each completed ask reports its name, model, wall time and token counts to
 * onUsage. A call that throws reports nothing.
 */
class UsageReportingModel(
    private val delegate: ChatModel,
    private val onUsage: (ModelUse) -> Unit,
) : ChatModel {
    override val settings get() = delegate.settings

    override val status get() = delegate.status

    override suspend fun ask(
        name: String,
        request: ChatRequest,
        instructions: String?
    ): ChatResponse = callAndReport(name) { delegate.ask(name, request, instructions) }

    override suspend fun askStreaming(
        name: String,
        request: ChatRequest,
        instructions: String?,
        cancelled: () -> Boolean,
        onToken: ((String) -> Unit)?,
    ): ChatResponse = callAndReport(name) {
        delegate.askStreaming(name, request, instructions, cancelled, onToken)
    }

    override fun withModelChoice(choice: ModelChoice): ChatModel {
        val switched = delegate.withModelChoice(choice)
        // An unchanged delegate keeps this same wrapper. A new one is wrapped with the same
        // callback.
        return if (switched === delegate) this else UsageReportingModel(switched, onUsage)
    }

    private suspend fun callAndReport(
        name: String,
        block: suspend () -> ChatResponse,
    ): ChatResponse {
        val startedAt = System.nanoTime()
        val response = block()
        // Missing token usage counts as 0 for both inputs and outputs.
        val usage = response.tokenUsage()
        onUsage(
            ModelUse(
                purpose = name,
                model = delegate.settings.model,
                millis = (System.nanoTime() - startedAt) / 1_000_000,
                inputTokens = usage?.inputTokenCount()?.toLong() ?: 0L,
                outputTokens = usage?.outputTokenCount()?.toLong() ?: 0L,
            ),
        )
        return response
    }
}
