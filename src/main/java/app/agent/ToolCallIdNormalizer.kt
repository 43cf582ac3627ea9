package app.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage

/**
 * Turn-aware call_<turn>_<index> tool-call ids for tool-execution requests
 * that arrive without one.
 */
object ToolCallIdNormalizer {
    /**
     * The message with every tool-execution request carrying a usable id.
     *
     * Blank or missing ids are minted as `call_<turn>_<index>`, with a
     * `_<n>` suffix added until the id is not already taken in the message.
     * Requests that already have an id are kept as they are, and [message]
     * itself is returned when no id is missing.
     */
    fun dedupeToolCallIds(
        message: AiMessage,
        turn: Int,
    ): AiMessage {
        val requests = message.toolExecutionRequests().orEmpty()
        // When every id is present, the original message is returned as is rather than a rebuilt
        // one.
        if (requests.all { !it.id().isNullOrBlank() }) return message
        // Seeded with the supplied ids so a minted id never collides with one the model sent.
        val seen = requests.mapNotNull { it.id()?.takeIf(String::isNotBlank) }.toMutableSet()
        val result =
            requests.mapIndexed { index, request ->
                if (!request.id().isNullOrBlank()) return@mapIndexed request
                // index is the position in the full request list. If call_3_1 is taken,
                // call_3_1_1, call_3_1_2 and so on are tried.
                val id =
                    generateSequence(0) { it + 1 }
                        .map { makeCallId(turn, index) + if (it == 0) "" else "_$it" }
                        .first { it !in seen }
                // Recorded so two minted ids in this message cannot match.
                seen.add(id)
                // The rebuilt request carries only id, name and arguments.
                ToolExecutionRequest.builder()
                    .id(id)
                    .name(request.name())
                    .arguments(request.arguments())
                    .build()
            }
        return message.toBuilder().toolExecutionRequests(result).build()
    }

    /**
     * Build a call-id string for the given turn index and call index.
     */
    fun makeCallId(
        turn: Int,
        index: Int,
    ) = "call_${turn}_${index}"
}
