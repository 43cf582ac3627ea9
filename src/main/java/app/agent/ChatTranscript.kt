package app.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage

/**
 * The conversation, held as messages and rendered as text.
 */
interface ChatTranscript {
    fun addUserText(text: String)

    fun addAiMessage(message: AiMessage)

    fun addToolResult(
        id: String,
        name: String,
        result: String,
        status: String,
        detail: String,
    )

    fun messages(): List<ChatMessage>

    suspend fun dropOldest(promptTokens: Int?)

    /**
     * What the conversation said, in the order it was said.
     *
     * User text in, AI text in, tool calls summarized by name and arguments, tool results
     * with their tool's name and text.
     */
    fun render(): String =
        messages()
            .joinToString("\n\n", transform = ::describeMessage)
            .trim()

    /**
     * Other message kinds render as empty text but still get a separator, so blank gaps can
     * appear, since only the ends are trimmed. User contents that are not text are left out.
     */
    private fun describeMessage(message: ChatMessage): String =
        when (message) {
            is UserMessage ->
                message.contents().filterIsInstance<TextContent>().joinToString("\n") { it.text() }

            is AiMessage -> {
                // Blank AI text counts as absent, so a message with only calls does not begin with
                // an empty line.
                val text = message.text()?.trim()?.ifEmpty { null }
                // A missing or empty request list becomes null and drops out in listOfNotNull.
                val calls =
                    message
                        .toolExecutionRequests()
                        .orEmpty()
                        .takeIf(List<ToolExecutionRequest>::isNotEmpty)
                        ?.joinToString("\n") { describeRequest(it) }
                listOfNotNull(text, calls).joinToString("\n")
            }

            is ToolExecutionResultMessage -> {
                "Result of ${message.toolName()}:\n${message.text()}"
            }

            else -> {
                ""
            }
        }

    private fun describeRequest(request: ToolExecutionRequest): String = "Called ${request.name()} ${request.arguments().orEmpty()}"
}
