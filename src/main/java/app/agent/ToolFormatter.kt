package app.agent

/**
 * Name, description, label and format function for one tool.
 */
internal class ToolFormatter(
    val name: String,
    val description: String,
    val label: String,
    val formatter: (Int, List<String>, String) -> String,
)
