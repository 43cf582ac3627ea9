package app.agent

/**
 * The tool calls of one model generation, as the agent turn hands them to the runner.
 */
class ToolBatch(
    val id: String,
    val name: String,
    val index: Int,
    val tools: List<Tool>,
    val summary: String,
) {
    /** True when there is more than one step and at least one tool. */
    val isBatch: Boolean get() = index > 1 && tools.isNotEmpty()
}
