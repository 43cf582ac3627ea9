package com.altatix.ai.session

import app.agent.ChatModel2

/**
 * Pairs a ChatModel2 with a purpose and note; equality compares all three.
 */
data class SessionWrite(
    val models: ChatModel2,
    val purpose: String,
    val note: String,
)
