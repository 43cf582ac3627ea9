package com.altatix.ai.session

import com.altatix.ai.agent.ToolResult

/**
 * One step of a session: something the model said, something it reasoned, a tool call, or a result.
 *
 * @property kind What this step is (see the companion constants).
 * @property text The body of the step.
 * @property tool Which tool a tool call used, if any.
 * @property detail An optional detail attached to the step.
 * @property id An optional id linking this step to its record.
 * @property round Which round the step belongs to, if known.
 * @property result The result of a tool call, when there is one.
 */
data class SessionStep(
    val kind: String,
    val text: String,
    val tool: String? = null,
    val detail: String? = null,
    val id: String? = null,
    val round: Int? = null,
    val result: ToolResult? = null,
) {
    /**
     * kind is a plain String, so nothing restricts a step to these four values.
     */
    companion object {
        /** The four kinds a step can have. */
        const val THINKING = "thinking"
        /**
         * Same text as the "said" reason that SessionEnd.limited counts as a regular finish.
         */
        const val SAID = "said"
        const val TOOL = "tool"
        const val RESULT = "result"
    }
}
