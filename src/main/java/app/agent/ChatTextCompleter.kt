/*
 * Sends one chat request, system prompt then user input, through the model under the given caption
 * and returns the reply text, or null on truncation.
 */
package app.agent

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason

internal class ChatTextCompleter(
    private val model: ChatModel,
    private val caption: String,
    private val systemPrompt: String,
) : TextCompleter {
    override suspend fun complete(input: String): String? {
        // The policy is appended after a blank line only when it is absent, so it never appears
        // twice.
        val request =
            ChatRequest.builder()
                .messages(
                    SystemMessage.from(
                        if (systemPrompt.contains(PromptFencer.systemPolicy)) {
                            systemPrompt
                        } else {
                            "$systemPrompt\n\n${PromptFencer.systemPolicy}"
                        }
                    ),
                    UserMessage.from(input),
                )
                .build()
        val response =
            model.ask(caption, request)
        // A LENGTH finish means the text was cut off, so null replaces it.
        return if (response.finishReason() == FinishReason.LENGTH) {
            null
        } else {
            response.aiMessage().text()
        }
    }
}
