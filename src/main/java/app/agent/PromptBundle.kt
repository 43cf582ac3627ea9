package app.agent

import dev.langchain4j.data.message.ChatMessage

/**
 * The system prompt, tools and messages for one step, as returned by TurnHandler.buildPrompt.
 */
class PromptBundle(
    val systemPrompt: String,
    val tools: List<Tool>,
    val messages: List<ChatMessage>,
)
