package app.agent;

import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;

import kotlin.coroutines.Continuation;

public interface SuspendingChatModel extends ChatModel {

    /**
     * Kotlin suspend form: returns the ChatResponse, or the suspension marker and resumes
     * continuation later.
     */
    Object chat(ChatRequest chatRequest, Continuation<? super ChatResponse> continuation);
}
