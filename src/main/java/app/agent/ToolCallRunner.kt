package app.agent

import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionStep
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * Runs one turn's tool calls in order: the budget checks (actions, reads per step, characters
 * read in the session), the repeat cache, concurrent prefetch of consecutive reads, and the
 * paired tool/result steps.
 */
internal class ToolCallRunner(
    private val requests: List<ToolExecutionRequest>,
    private val callIds: List<String>,
    private val session: AgentSession,
    private val stepIndex: Int,
    private val finalText: Ref.ObjectRef<String?>,
    private val deferredResults: HashMap<Int, Deferred<ToolResult>>,
    private val roundsCounter: Ref.IntRef,
    private val check: suspend () -> String?,
    private val skillsLoaded: Set<String>,
    private val specs: List<ToolSpecification>,
    private val cachedText: HashMap<String, String>,
    private val actionsSpent: Ref.IntRef,
    private val readsOverLimit: Set<Int>,
    private val charsRead: Ref.LongRef,
    private val recorder: ChatTranscript,
    private val stopReason: Ref.ObjectRef<String?>,
) {
    /**
     * Each request yields a "tool" step and then a "result" step, even when refused. Once
     * finalText is set, every later call in this turn is answered "Not run".
     */
    suspend fun run(scope: CoroutineScope) {
        for ((i, call) in requests.withIndex()) {
            val callId = callIds[i]
            val name = call.name()
            val shown = call.arguments().orEmpty()
            session.onStep(SessionStep("tool", shown, name, id = callId, round = stepIndex))
            // Prefetch: in quiet mode, while the session is still open, start a run of
            // consecutive reads concurrently so their latency overlaps. The checks below
            // still run on each read before its result is used.
            if (session.isQuiet && finalText.element == null && !deferredResults.containsKey(i) &&
                pickReadToolAt(
                    readsOverLimit,
                    requests,
                    session,
                    specs,
                    cachedText,
                    i,
                ) != null
            ) {
                var end = i
                while (end + 1 < requests.size &&
                    pickReadToolAt(
                        readsOverLimit,
                        requests,
                        session,
                        specs,
                        cachedText,
                        end + 1,
                    ) != null
                ) {
                    end++
                }
                // Only runs of two or more reads are prefetched; a lone read runs inline below.
                // The containsKey check above keeps later members of a run from launching again.
                if (end > i) {
                    for (j in i..end) {
                        val readTool =
                            pickReadToolAt(
                                readsOverLimit,
                                requests,
                                session,
                                specs,
                                cachedText,
                                j,
                            )!!
                        // Keyed by request index; the checks in the branch below still decide
                        // whether this result is awaited, refused or cancelled.
                        deferredResults[j] = scope.async { readAhead(session, readTool, callIds, j, requests) }
                    }
                }
            }
            val result: ToolResult
            var tool: Tool? = null // set once a tool runs or answers from the cache; drives fencing
            var repeatKey = ""
            var cached: String? = null
            when {
                // Not run once the session has ended.
                finalText.element != null -> result = ToolResult.refused("Not run: the session ended.")

                // Ending the session: with rounds to spare, a check on the answer may send it back
                // for one more step; otherwise the summary stands.
                name == "done" -> {
                    // The check runs only with more than two rounds left. With rounds 10 and
                    // counter 8, 10 - 8 = 2 is not > 2, so the summary stands. A null from
                    // check also lets it stand.
                    val feedback = if (session.budget.rounds - roundsCounter.element > 2) check() else null
                    if (feedback != null) {
                        result = ToolResult.refused("Refused: not done yet. $feedback")
                    } else {
                        finalText.element =
                            session.parseArgs(call.arguments())?.let { JsonFields.getString(it, "summary") } ?: "Done."
                        result = ToolResult.success("Ended.")
                    }
                }

                // Pulling a skill's tools in is not a page read: it spends no budget. A malformed
                // call carries no call to run either.
                name == "request_skills" -> result = session.readSkills(call.arguments(), skillsLoaded)

                name == "unreadable_tool_call" -> result = ToolFailures.malformedCallResult()

                // A name not offered this session is either a tool of a skill not read yet or
                // no tool at all.
                specs.none { it.name() == name } ->
                    result =
                        if (name in session.toolsByName) {
                            ToolResult.refused("Refused: $name belongs to a skill not read yet: read it with request_skills first.")
                        } else {
                            ToolResult.refused(
                                "Refused: there is no tool named $name. Use one of: ${specs.joinToString(", ") { it.name() }}.",
                            )
                        }

                else -> {
                    // getValue throws if a name offered in specs is missing from toolsByName.
                    val current = session.toolsByName.getValue(name)
                    repeatKey = session.cacheKey(name, call.arguments())
                    // Only read-only tools consult the cache; any other tool runs every time its
                    // budgets allow.
                    cached = if (current.isReadOnly) cachedText[repeatKey] else null
                    when {
                        // A repeat read is answered from the cache: before any budget check,
                        // so a spent budget never costs a page the session already has.
                        cached != null -> {
                            tool = current
                            result =
                                ToolResult.success("$cached\n(The same read earlier in this session, answered again.)")
                        }

                        // Checked after the cache, so a repeated read is still answered when
                        // actions are spent.
                        current.effect.acts && actionsSpent.element >= session.budget.actions ->
                            result = ToolResult.refused("Refused: the action budget is spent: call done with what you covered.")

                        // Reads beyond the per-step limit are refused; the model may ask again next step.
                        i in readsOverLimit ->
                            result = ToolResult.refused("Refused: at most ${session.budget.readsPerStep} reads in one step. Ask for it in your next step if you still need it.")

                        // The session's reading budget is spent: a prefetch for this call is cancelled.
                        current.effect == ToolEffect.READ && charsRead.element >= session.budget.readChars -> {
                            // The reading budget is checked before a read, not after. A read
                            // started under the limit counts in full, so with readChars 1000,
                            // charsRead at 900 and a 500-character result, charsRead becomes 1400
                            // and only later reads are refused.
                            deferredResults[i]?.cancel()
                            result =
                                ToolResult.refused(
                                    "Refused: the reading budget for this session is spent. " +
                                        if (session.modelWrite != null) {
                                            "Stop reading; what you write comes next."
                                        } else {
                                            "Call done with what you covered."
                                        },
                                )
                        }

                        else -> {
                            tool = current
                            val executed =
                                deferredResults[i]?.await()
                                    ?: session.executeTool(current, callId, call.arguments()) { if (current.effect.acts) actionsSpent.element++ }
                            // A successful read counts its returned characters against the
                            // budget — once per distinct read (a cached repeat never reaches
                            // here).
                            if (executed.status == ToolStatus.SUCCESS) {
                                // Only READ effects spend the character budget; other read-only
                                // effects are cached but not counted.
                                if (current.effect == ToolEffect.READ) charsRead.element += executed.text.length
                                // Prime the repeat cache only for read-only tools.
                                if (current.isReadOnly) cachedText[repeatKey] = executed.text
                                // A successful session-ending tool closes the session with its text.
                                if (current.isDestructive) {
                                    // Later calls in this same turn then hit the ended-session
                                    // branch and are not run.
                                    finalText.element = executed.text
                                    stopReason.element = "turn"
                                }
                            }
                            result = executed
                        }
                    }
                }
            }
            // An empty result text gives an empty summary, which is then left unfenced.
            val summary = result.text.lines().firstOrNull().orEmpty()
            // A result from a tool that ran or answered from the cache is fenced, unless the tool
            // is verbatim; its summary line is fenced too. Refusals written here pass through.
            val fenced = tool != null && !tool.isVerbatim
            recorder.addToolResult(
                id = callId,
                name = name,
                result = if (fenced) PromptFencer.fence(result.text, "tool:$name") else result.text,
                status = result.status.label,
                detail = if (fenced && summary.isNotEmpty()) PromptFencer.fence(summary, "tool:$name") else summary,
            )
            // Unlike the recorded summary, this line is trimmed, and a blank one becomes null.
            session.onStep(
                SessionStep(
                    "result",
                    result.status.label,
                    name,
                    result.text.lines().firstOrNull()?.trim()?.ifEmpty { null },
                    callId,
                    stepIndex,
                    result,
                ),
            )
        }
    }

}
