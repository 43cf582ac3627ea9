package app.agent

import com.altatix.ai.agent.ToolResult

/**
 * Turns timeouts, thrown failures and unreadable calls into ToolResult values whose text is
 * written for the model to read.
 */
object ToolFailures {
    /**
     * A timed-out read is Failed: the work never finished, so nothing
     * acted. A timed-out action is Unknown: the action may have
     * completed before the deadline fired, and we cannot rule out a
     * side-effect.
     *
     * The messages name the repair, not only the symptom, so the model
     * knows what to change before trying again.
     */
    fun timeoutResult(
        tool: Tool,
        timeoutMs: Long,
    ): ToolResult {
        // Integer division truncates: 1500 ms shows as 1 s, and anything under 1000 ms as 0 s.
        val what = "${tool.name} took longer than ${timeoutMs / 1000} s and was stopped"
        return if (tool.effect.acts) {
            // The UNKNOWN: and FAILED: prefixes repeat the result kind inside the text, so the
            // model sees the status in the message itself.
            ToolResult.unknown(
                "UNKNOWN: $what part-way. It may have taken effect: " +
                    "check what it changed before trying again.",
            )
        } else {
            ToolResult.failed(
                "FAILED: $what. Nothing was read: ask for less (a narrower " +
                    "query, a smaller range), or go on without it and say what you could not check.",
            )
        }
    }

    /**
     * Read failures are Failed, action failures are Unknown (same
     * reasoning as [timeoutResult]: a thrown action may have
     * completed whatever portion finished before the throw).
     */
    fun failureResult(
        tool: Tool,
        reason: String,
    ): ToolResult =
        if (tool.effect.acts) {
            ToolResult.unknown(
                "UNKNOWN: ${tool.name} failed part-way: $reason. It may have " +
                    "taken effect: check what it changed before trying again.",
            )
        } else {
            // reason is inserted as given; unlike the timeout text, this message adds no advice
            // for the retry.
            ToolResult.failed("FAILED: ${tool.name}: $reason")
        }

    /** The answer to a tool call that could not be parsed: nothing ran, and
     * the text tells the model how to send the call again. */
    fun malformedCallResult(): ToolResult =
        ToolResult.refused(
            "That tool call could not be read as JSON, so it was not run.\nNext: send it again, ending your reply with exactly one <tool_calls> block that holds a JSON array of {\"name\": \u2026, \"arguments\": {\u2026}} objects, with nothing after it.",
        )
}
