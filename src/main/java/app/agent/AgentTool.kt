package app.agent

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A [Tool] whose work is one suspend function from the call's JSON arguments to the text the model
 * reads. The text comes back as a successful [ToolResult]; whatever [execute] throws reaches the
 * runner as it is (a [SavedResultNotFoundException] is what the runners turn into a refusal).
 */
class AgentTool(
    override val name: String,
    override val description: String,
    override val parameters: JsonObjectSchema,
    /** The answer comes a page at a time, and a page that stops early says where to go on. */
    val resumable: Boolean = false,
    /** A call and its answer are one exchange with the model: arguments in, text back. */
    val exchanges: Boolean = false,
    override val isReadOnly: Boolean = false,
    execute: suspend (JsonNode) -> String,
) : Tool {
    private val body = execute

    /** A read-only tool only reads; any other tool is taken to act. */
    override val effect: ToolEffect
        get() = if (isReadOnly) ToolEffect.READ else ToolEffect.ACT

    override suspend fun execute(call: ToolCall): ToolResult = ToolResult.success(body(call.arguments))
}
