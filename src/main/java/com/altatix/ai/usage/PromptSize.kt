package com.altatix.ai.usage

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * How many characters each part of one outgoing AI call takes, measured by the length of the text
 * strings rather than by a token count. So each field is a character count for that part:
 * - [instructions]: the system prompt (the messages the model reads as instructions);
 * - [history]: the chat history (user turns, assistant turns, tool results and any other message);
 * - [tools]: the tool descriptions the model was told about.
 */
data class PromptSize(
    val instructions: Long,
    val history: Long,
    val tools: Long,
    /** How many tools were available. Defaults to zero. */
    val toolCount: Int = 0,
) {
    /** Total of the three parts. */
    val total: Long get() = instructions + history + tools

    companion object {
        /** An empty size: every part and the tool count are zero. */
        val NONE = PromptSize(0, 0, 0)

        /**
         * Measures an outgoing request by looping its messages and adding up each piece's text length.
         * Any message type not in the `when` still counts toward the history (the fallthrough adds its
         * `toString`'s length). All counts are [Long].
         *
         * System messages add into [PromptSize.instructions]; user, assistant, and tool messages add
         * into [PromptSize.history]; and each tool specification adds into [PromptSize.tools]. For
         * tools we add the character length of its name, its description, and its parameter schema's
         * `toString`.
         */
        fun measure(request: ChatRequest): PromptSize {
            // Both sums start at zero, so a request with no messages measures 0 for instructions
            // and history.
            var history = 0L
            var instructions = 0L
            // Lengths are UTF-16 char counts, so a character outside the Basic Multilingual Plane
            // adds 2. Non-text user contents are skipped and add 0. An assistant turn with text
            // "ok" and one tool request named "get" with arguments "{}" adds 2 + 3 + 2 = 7.
            for (message in request.messages()) {
                when (message) {
                    // The system prompt is the model's instructions.
                    is SystemMessage -> instructions += message.text().length
                    is UserMessage -> history += message.contents()
                        .filterIsInstance<TextContent>()
                        .sumOf { (it.text()?.length ?: 0).toLong() }
                    is AiMessage -> history +=
                        (message.text()?.length ?: 0).toLong() +
                            message.toolExecutionRequests().sumOf { (it.name().length + (it.arguments()?.length ?: 0)).toLong() }
                    is ToolExecutionResultMessage -> history += message.text().length
                    // Any other message type counts by its printed size.
                    else -> history += message.toString().length
                }
            }
            // A null tool list counts as empty. A spec named "search" with a 20-char description
            // and no parameters adds 6 + 20 = 26.
            val tools = request.toolSpecifications().orEmpty().sumOf { spec ->
                (spec.name().length + (spec.description()?.length ?: 0) + (spec.parameters()?.toString()?.length ?: 0)).toLong()
            }
            // toolCount reads the same list as tools, so it is 0 whenever that list is null or
            // empty.
            return PromptSize(
                instructions = instructions,
                history = history,
                tools = tools,
                toolCount = request.toolSpecifications().orEmpty().size,
            )
        }
    }
}
