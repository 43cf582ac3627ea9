package com.altatix.ai.agent

/**
 * The verdict on a proposed tool [ToolCall]:
 *
 * - [Admit] - run the tool.
 * - [Refuse] - the call is vetoed with a [Refuse.reason].
 * - [Answer] - the call is answered directly with a [ToolResult].
 */
sealed interface AdmissionDecision {
    /** Run the tool. */
    data object Admit : AdmissionDecision

    /** Veto the call for [reason]. */
    data class Refuse(val reason: String) : AdmissionDecision

    /** The call is answered with [result]. */
    data class Answer(val result: ToolResult) : AdmissionDecision
}
