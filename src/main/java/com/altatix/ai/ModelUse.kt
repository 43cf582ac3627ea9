package com.altatix.ai

/**
 * One model run: its purpose, the model used, how long it took in milliseconds,
 * and its input and output token counts.
 */
data class ModelUse(
    val purpose: String,
    val model: String,
    val millis: Long,
    val inputTokens: Long,
    val outputTokens: Long,
)
