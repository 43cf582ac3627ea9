package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ModelChoice
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

// The agent layer talks to one of these; each chat backend implements it.
interface ChatModel {
    val settings: AiSettings
    val status: AiStatus

    // Background traffic. [turnId] names the agent turn the call belongs to.
    suspend fun ask(caption: String, request: ChatRequest, turnId: String? = null): ChatResponse

    // Like [ask], but hands the reply's text to [onChunk] as it arrives.
    suspend fun askStreaming(
        caption: String, request: ChatRequest, turnId: String? = null,
        isCancelled: () -> Boolean = { false }, onChunk: ((String) -> Unit)?,
    ): ChatResponse

    // Copy bound to the user's current model choice. Default = unchanged.
    fun withModelChoice(choice: ModelChoice): ChatModel = this

    /**
     * An empty companion lets extension functions be declared on ChatModel.Companion and called
     * as ChatModel.name.
     */
    companion object
}
