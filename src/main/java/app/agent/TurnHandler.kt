/*
 * Supplies the per-step hooks TurnRunner consults: buildPrompt before each model call,
 * formatResult for each tool result, and refusals for unknown, malformed or unoffered calls. The
 * defaults leave results unchanged and skip nothing.
 */
package app.agent

import com.altatix.ai.agent.ToolResult
import com.altatix.ai.turn.TurnCall
import com.altatix.ai.turn.TurnStep
import dev.langchain4j.data.message.ChatMessage

interface TurnHandler {
    /** Build this step's tools and message list. */
    suspend fun buildPrompt(step: TurnStep): PromptBundle

    /**
     * Returning true marks the step as last. The model is then asked with tool choice NONE, and
     * the turn ends after that step.
     */
    fun shouldSkip(): Boolean = false

    /** Format a finished result for the model. */
    suspend fun formatResult(call: TurnCall, result: ToolResult, approved: Boolean): String =
        result.text

    /**
     * Called only after the planned calls have run and their results have joined the history.
     */
    fun onCallsPlanned(calls: List<TurnCall>) {}

    /**
     * Receives the system prompt plus the incoming messages after an empty reply. A non-null list
     * is sent once more without tools, and any text it returns ends the turn as COMPOSED.
     */
    suspend fun trimHistory(messages: List<ChatMessage>): List<ChatMessage>? = null

    // Per-step correction ToolResults.
    fun unknownToolResult(call: TurnCall, names: List<String>): ToolResult =
        ToolResult.refused(
            "There is no tool named ${call.name}. " +
                "Use one of: ${names.joinToString()}.",
        )

    fun malformedArgsResult(call: TurnCall): ToolResult =
        ToolResult.refused(
            "The arguments were not a JSON object: call ${call.name} again with one.",
        )

    fun notOfferedResult(call: TurnCall): ToolResult =
        ToolResult.refused("${call.name} is not offered in this step, so it was not run.")
}
