package app.agent

import dev.langchain4j.data.message.ChatMessage

/**
 * Tools and messages for one step, as returned by TurnHandler.buildPrompt.
 */
class PromptBundle(
    val title: String,
    val tools: List<Tool>,
    val messages: List<ChatMessage>,
)
