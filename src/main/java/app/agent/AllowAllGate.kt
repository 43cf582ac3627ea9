/*
 * Stateless gate that admits every call without looking at the call or tool.
 */
package app.agent

import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolCall

internal object AllowAllGate : AdmissionGate {
    override suspend fun decide(
        call: ToolCall,
        tool: Tool,
    ): AdmissionDecision = AdmissionDecision.Admit
}
