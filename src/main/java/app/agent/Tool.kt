package app.agent

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * A capability the agent can invoke. Each tool describes itself to the model (a JSON Schema for its
 * arguments via [toToolSpecification]) and runs in [execute], returning a [ToolResult].
 */
interface Tool {
    /** Stable tool name. */
    val name: String

    /** Display label. Defaults to [name]; tools may override. */
    val title: String
        get() = name

    /** One-line description the model uses to decide when to call this tool. */
    val description: String

    /** The JSON Schema for the tool's arguments. */
    val parameters: JsonObjectSchema

    /** The effect this tool has, declared by the tool itself. */
    val effect: ToolEffect

    /** True when running the tool is a side-effect-free read. */
    val isReadOnly: Boolean
        get() = false

    /** True when the tool may be called together with other reads in one step; advertised in its description. */
    val isBatchable: Boolean
        get() = false

    /** True when a run is irreversible. */
    val isDestructive: Boolean
        get() = false

    /** True when the tool's output is passed on as-is, without the injection fence. */
    val isVerbatim: Boolean
        get() = false

    /** True when running the tool reads a folder. */
    val readsFolder: Boolean
        get() = false

    /** How long a call to this tool may run, in milliseconds. Null means no limit. */
    val timeoutMillis: Long?
        get() = null

    /** Run the tool with the arguments the model supplied. */
    suspend fun execute(call: ToolCall): ToolResult

    /** Wraps [output] in the injection fence unless this tool speaks verbatim. */
    fun scope(output: String): String =
        if (isVerbatim) output else PromptFencer.fence(output, "tool:$name")

    /** The tool spec advertised to the model - name, description, and its JSON-Schema parameters. */
    fun toToolSpecification(): ToolSpecification =
        ToolSpecification
            .builder()
            .name(name)
            .description(if (isBatchable) "$description Batchable: call it together with other reads in one step." else description)
            .parameters(parameters)
            .build()
}
