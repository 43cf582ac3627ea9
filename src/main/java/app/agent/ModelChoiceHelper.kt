package app.agent

import com.altatix.ai.ModelChoice

/** Binds [chat] to the model and thinking setting of its own settings; a blank model counts as none. */
fun withChoice(chat: ChatModel): ChatModel =
    chat.withModelChoice(ModelChoice(chat.settings.model.ifBlank { null }, chat.settings.thinking))
