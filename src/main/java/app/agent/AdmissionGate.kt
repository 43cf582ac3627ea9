package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall

/**
 * The verdict asked for every proposed tool call before anything runs: it
 * receives the call and the tool it targets and answers with an
 * [AdmissionDecision].
 */
fun interface AdmissionGate {
    suspend fun decide(call: ToolCall, tool: Tool): AdmissionDecision

    /**
     * chain() with no gates behaves like allowAll: the loop finds nothing to reject and falls
     * through to Admit.
     */
    companion object Factory {
        /**
         * A gate that never answers anything but [AdmissionDecision.Admit].
         */
        val allowAll: AdmissionGate = AllowAllGate

        /**
         * A chain that asks [gates] in order and returns the first
         * non-admit answer. Later gates do not run after it; when every
         * gate admits, the chain admits.
         */
        fun chain(vararg gates: AdmissionGate): AdmissionGate =
            ChainedAdmissionGate(gates)
    }
}
