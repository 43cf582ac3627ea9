package app.agent

import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionStep
import com.altatix.ai.turn.TurnCall
import dev.langchain4j.data.message.ToolExecutionResultMessage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class TurnRunner(
    private val tools: Map<String, Tool>,
    private val policy: TurnHandler,
    private val stepListener: suspend (SessionStep) -> Unit = {},
) {

    suspend fun executeToolCalls(
        calls: List<TurnCall>,
        bundle: PromptBundle,
        stepNumber: Int,
        results: MutableList<ToolExecutionResultMessage>,
    ) = coroutineScope {
        // Calls are handled in order. The first time a call is reached that has
        // not been started yet, its batch is collected; a batch of more than one
        // call is started concurrently. A started call's result is awaited,
        // any other call is run directly.
        val pending = HashMap<Int, Deferred<ToolResult>>()
        for ((i, call) in calls.withIndex()) {
            // Checks for cancellation before each call, so a cancelled turn stops between calls.
            currentCoroutineContext().ensureActive()
            if (i !in pending) {
                // Start the batch containing this call when it holds more than one call.
                val batch = collectApproved(i, calls, bundle)
                // A one-call batch is not started here; it reaches executeCall below, which
                // reports approval itself.
                if (batch.size > 1) {
                    for ((j, c) in batch) {
                        // getValue throws if a batched name is not in tools.
                        pending[j] = async { runTool(tools.getValue(c.name), c) }
                    }
                }
            }
            val deferred = pending[i]
            val (result, approved) = if (deferred != null) {
                // A call started as part of a batch always counts as approved.
                deferred.await() to true
            } else {
                executeCall(call, bundle)
            }
            val content = policy.formatResult(call, result, approved)
            stepListener.invoke(
                SessionStep(
                    "result",
                    result.status.label,
                    call.name,
                    result.summary.ifEmpty { null },
                    call.id,
                    stepNumber,
                    result,
                ),
            )
            // Only approved results pass through the tool's scope; other text is sent unchanged.
            val emitted = if (approved) tools.getValue(call.name).scope(content) else content
            // Results are appended in call order, even when batched calls finish in another order.
            results += ToolExecutionResultMessage.from(call.id, call.name, emitted)
        }
    }
}
