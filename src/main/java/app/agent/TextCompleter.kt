package app.agent

/**
 * One model roundtrip that returns text. Callers choose the system prompt;
 * the prompt-fencing policy is appended when the prompt does not already
 * contain it.
 */
fun interface TextCompleter {
    /**
     * This completer's reply, or null if the reply hit the backend's token
     * cap (LENGTH, so cut off mid-sentence). Callers must treat null as
     * "no text", never as an empty completion.
     */
    suspend fun complete(input: String): String?

    companion object Factory {
        /**
         * A completer that asks the supplied model once, with no tools and
         * no memory, and returns its text.
         */
        fun create(
            model: ChatModel,
            caption: String,
            systemPrompt: String = SessionCompactor.compactionPrompt,
        ): TextCompleter = ChatTextCompleter(model, caption, systemPrompt)
    }
}
