/*
 * Asks each wrapped gate in array order, returning the first non-Admit answer unchanged.
 */
package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall

internal class ChainedAdmissionGate(
    private val gates: Array<out AdmissionGate>,
) : AdmissionGate {
    override suspend fun decide(
        call: ToolCall,
        tool: Tool,
    ): AdmissionDecision {
        for (gate in gates) {
            val decision = gate.decide(call, tool)
            if (decision != AdmissionDecision.Admit) return decision
        }
        // Reached when every gate admits, including when the array is empty.
        return AdmissionDecision.Admit
    }
}
