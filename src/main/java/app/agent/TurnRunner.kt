package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionStep
import com.altatix.ai.turn.TurnCall
import com.altatix.ai.turn.TurnEnd
import com.altatix.ai.turn.TurnStep
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tools.jackson.databind.JsonNode
import java.util.concurrent.CancellationException

/**
 * Drives one user turn: the model is asked, its tool calls run, within a step budget, until it answers or plans no call.
 * [AdmissionGate] decides every call before it runs, so a gate can refuse one and the turn still steps.
 */
class TurnRunner(
    private val client: ChatModel,
    private val caption: String,
    private val tools: List<Tool>,
    private val policy: TurnHandler,
    private val maxSteps: Int,
    private val gate: AdmissionGate = AdmissionGate.allowAll,
    private val turnId: String? = null,
    private val sinkForStep: ((Int) -> TextSink?)? = null,
    private val stepListener: suspend (SessionStep) -> Unit = {},
    private val toolTimeoutMs: Long = 60_000L,
    private val toolFilter: (Tool) -> Boolean = { false },
    private val needsApproval: (Tool) -> Boolean = { false },
) {
    // associateBy keeps the last tool for a repeated name, so the init check below is what stops
    // one tool from hiding another.
    private val toolsByName: Map<String, Tool> = tools.associateBy { it.name }

    init {
        require(toolsByName.size == tools.size) { "Two tools share a name" }
        require(maxSteps >= 1) { "A turn has at least one step" }
    }

    suspend fun runTurn(messages: List<ChatMessage>): TurnEnd {
        val history = mutableListOf<ChatMessage>()
        var step = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            // The last step is the final index or any step the policy ends early. With maxSteps 3,
            // steps 0 and 1 may run tools and step 2 must answer.
            val phase = TurnStep(step, maxSteps, step == maxSteps - 1 || policy.shouldSkip())
            val prompt = policy.buildPrompt(phase)
            val head = listOf(SystemMessage.from(prompt.systemPrompt)) + messages
            val allMessages = head + history + prompt.messages
            val request =
                ChatRequest
                    .builder()
                    .messages(allMessages)
                    .toolSpecifications(prompt.tools.map { it.toToolSpecification() })
                    .apply {
                        // Tools stay listed on the last step, but ToolChoice.NONE stops the model
                        // from calling them.
                        if (phase.last) toolChoice(ToolChoice.NONE)
                    }.build()
            var response = callModel(step, request)
            // An empty reply is retried once. A reply cut off at the length limit is not empty
            // here, so it is never retried.
            if (response.isEmptyResponse()) response = callModel(step, request)
            val ai = response.aiMessage()
            val truncated = response.finishReason() == FinishReason.LENGTH
            // A reply cut off at the length limit may hold half-written arguments, so none of its
            // calls are run.
            val calls = if (truncated) {
                emptyList()
            } else {
                // A missing or blank id becomes "call_<step>_<index>", for example call_2_1, and
                // null arguments become "{}".
                ai.toolExecutionRequests().orEmpty().mapIndexed { index, r ->
                    TurnCall(r.id()?.takeIf { it.isNotBlank() } ?: "call_${step}_$index", r.name(), r.arguments() ?: "{}")
                }
            }
            val text = ai.text().orEmpty().trim()
            // Reading thinking may fail or be blank. Either way nothing is reported and the turn
            // goes on.
            runCatching { ai.thinking() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { stepListener(SessionStep(kind = "thinking", text = it, round = step)) }
            when {
                // Calls planned on the last step are never run; they fall through to the else
                // branch.
                calls.isNotEmpty() && !phase.last -> {
                    // Text with only calls whose tools pass needsApproval: the calls run and the turn ends with the text.
                   val confined = text.isNotEmpty() && calls.all { call -> toolsByName[call.name]?.let(needsApproval) == true }
                    // In this case neither the reply nor the results are added to history.
                    if (confined) {
                        executeToolCalls(calls, prompt, step)
                        return TurnEnd(TurnEnd.Kind.ANSWERED, text)
                    }
                    // The reply goes into history before its results, so each result follows the
                    // message that asked for it.
                    history += ai
                    if (text.isNotEmpty()) stepListener(SessionStep(kind = "said", text = text, round = step))
                    history += executeToolCalls(calls, prompt, step)
                    policy.onCallsPlanned(calls)
                    step++
                }

                else -> {
                    return when {
                        truncated ->
                            TurnEnd(TurnEnd.Kind.TRUNCATED, text)

                        text.isNotEmpty() ->
                            TurnEnd(TurnEnd.Kind.ANSWERED, text)

                        else -> {
                            val forced =
                                policy.trimHistory(head)
                                    ?.let { trimmed ->
                                        callModel(step + 1, ChatRequest.builder().messages(trimmed).build()).aiMessage().text()?.trim()?.takeIf { it.isNotEmpty() }
                                    }
                            when {
                                forced != null -> TurnEnd(TurnEnd.Kind.COMPOSED, forced)
                                // calls is not empty only when the last step still planned calls,
                                // which counts as running out of steps.
                                calls.isEmpty() -> TurnEnd(TurnEnd.Kind.EMPTY, "")
                                else -> TurnEnd(TurnEnd.Kind.OUT_OF_STEPS, "")
                            }
                        }
                    }
                }
            }
        }
    }

    /** Reports each call to the step listener, then runs the calls and collects their result messages. */
    private suspend fun executeToolCalls(
        calls: List<TurnCall>,
        prompt: PromptBundle,
        step: Int,
    ): List<ToolExecutionResultMessage> {
        // Every call is reported before any of them runs.
        calls.forEach { call ->
            stepListener(SessionStep(kind = "tool", text = call.arguments, tool = call.name, id = call.id, round = step))
        }
        val results = mutableListOf<ToolExecutionResultMessage>()
        // coroutineScope returns only after every coroutine started inside it has finished, so
        // results is complete when returned.
        coroutineScope {
            executeToolCalls(calls, prompt, step, results)
        }
        return results
    }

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
                val batch = collectBatch(i, calls, bundle)
                // A one-call batch is not started here; it reaches executeCall below, which
                // reports approval itself.
                if (batch.size > 1) {
                    for ((j, c) in batch) {
                        // getValue throws if a batched name is not in tools.
                        pending[j] = async { invokeTool(toolsByName.getValue(c.name), c) }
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
            val emitted = if (approved) toolsByName.getValue(call.name).scope(content) else content
            // Results are appended in call order, even when batched calls finish in another order.
            results += ToolExecutionResultMessage.from(call.id, call.name, emitted)
        }
    }

    /** One call's result, and whether the tool actually ran. */
    private suspend fun executeCall(
        call: TurnCall,
        prompt: PromptBundle,
    ): Pair<ToolResult, Boolean> {
        admitCall(call, prompt)?.let { return it to false }
        val tool = toolsByName.getValue(call.name)
        // admitCall returns null only when the tool is known and the arguments parse as an object,
        // so getValue and !! hold here.
        val ran = invokeTool(tool, ToolCall(call.id, call.name, call.parseArguments()!!))
        return ran to true
    }

    /** Admits a call to be run, returning a refusal instead when it may not run. */
    private suspend fun admitCall(
        call: TurnCall,
        prompt: PromptBundle,
    ): ToolResult? {
        if (call.name == "unreadable_tool_call") return ToolFailures.malformedCallResult()
        val tool = toolsByName[call.name] ?: return policy.unknownToolResult(call, tools.map { it.name })
        val args = call.parseArguments() ?: return policy.malformedArgsResult(call)
        when (
            val verdict =
                try {
                    // CancellationException is rethrown so a cancelled turn is not turned into a
                    // failed call.
                    gate.decide(ToolCall(call.id, call.name, args), tool)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // A gate that throws fails this call instead of the turn.
                    return ToolResult.failed("${tool.name} could not be checked: ${e.describeError()}")
                }
        ) {
            is AdmissionDecision.Admit -> {
                // An admitted tool that is not offered on this step's prompt, such as on the last
                // step, still does not run.
                if (prompt.tools.none { it.name == tool.name }) return policy.notOfferedResult(call)
            }

            is AdmissionDecision.Answer -> {
                return verdict.result
            }

            is AdmissionDecision.Refuse -> {
                return ToolResult.refused("Refused: ${verdict.reason}")
            }
        }
        // Null means the call may run.
        return null
    }

    /** Runs one tool within its time budget, folding a thrown or stalled call into a result the model reads. */
    private suspend fun invokeTool(
        tool: Tool,
        call: ToolCall,
    ): ToolResult {
        // A tool's own timeout overrides the shared default of 60_000 ms.
        val budget = tool.timeoutMillis ?: toolTimeoutMs
        return try {
            withTimeout(budget.milliseconds) { tool.execute(call) }
        } catch (e: TimeoutCancellationException) {
            ToolFailures.timeoutResult(tool, budget)
        } catch (ce: CancellationException) {
            throw ce
        } catch (r: SavedResultNotFoundException) {
            ToolResult.refused("Refused: ${r.message}")
        } catch (e: Exception) {
            ToolFailures.failureResult(tool, e.describeError())
        }
    }

    /**
     * Collects the calls from [start] on that may run as one batch: each passes [toolFilter], has object arguments,
     * repeats no earlier tool and arguments, and is admitted. Stops at the first call that is not.
     */
    private suspend fun collectBatch(
        start: Int,
        calls: List<TurnCall>,
        prompt: PromptBundle,
    ): List<Pair<Int, ToolCall>> {
        val batch = mutableListOf<Pair<Int, ToolCall>>()
        // Keys are the tool name plus the argument JSON, so the same tool with the same arguments
        // ends the batch.
        val seen = HashSet<String>()
        var index = start
        val size = calls.size
        while (index < size) {
            val call = calls[index]
            // The default toolFilter admits nothing, so batches are empty unless a filter is
            // given.
            val tool = toolsByName[call.name]?.takeIf(toolFilter) ?: break
            val args = call.parseArguments() ?: break
            if (!seen.add("${tool.name}:$args")) break
            if (admitCall(call, prompt) != null) break
            batch += index to ToolCall(call.id, call.name, args)
            index++
        }
        return batch
    }

    /** One model call, streamed to a sink when [sinkForStep] gives one for the step. */
    private suspend fun callModel(
        step: Int,
        request: ChatRequest,
    ): ChatResponse {
        val sink =
            sinkForStep?.invoke(step)
                ?: return client.ask(caption, request, turnId)
        // This is the caller's job, captured so the stream can check whether the turn was
        // cancelled.
        val callerJob = currentCoroutineContext().job
        return withContext(RetryNotifier(sink::flush)) {
            client.askStreaming(caption, request, turnId, { callerJob.isCancelled }, sink::write)
        }.also { sink.close() }
    }

    /** The response has no text and no tool call, and was not cut off at the length limit. */
    private fun ChatResponse.isEmptyResponse(): Boolean {
        val ai = aiMessage()
        // A reply cut at the length limit counts as non-empty, even with no text.
        return ai.text().isNullOrBlank() && ai.toolExecutionRequests().isNullOrEmpty() && finishReason() != FinishReason.LENGTH
    }

    /** Parses the arguments, blank ones as `{}`; null unless they form a JSON object. */
    private fun TurnCall.parseArguments(): JsonNode? = runCatching { JsonSupport.mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull().takeIf { it?.isObject == true }

    // Uses only the first line of the message, or the class name when there is no message.
    private fun Exception.describeError(): String = message?.lineSequence()?.firstOrNull() ?: this::class.simpleName.orEmpty()

    companion object
}
