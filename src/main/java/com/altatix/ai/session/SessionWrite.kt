package com.altatix.ai.session

import app.agent.ChatModel

/**
 * Pairs a ChatModel with a purpose and note; equality compares all three.
 */
data class SessionWrite(
    val model: ChatModel,
    val purpose: String,
    val note: String,
)
