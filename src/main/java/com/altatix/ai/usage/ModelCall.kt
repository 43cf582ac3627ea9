package com.altatix.ai.usage

import java.time.Instant

/**
 * Only eight fields are required; agent defaults to the given purpose, cachedTokens to zero, sent to
 * NONE.
 */
data class ModelCall(
    val at: Instant,
    val purpose: String,
    val model: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val costUsd: Double?,
    val latencyMs: Long,
    val ok: Boolean,
    val turnId: String? = null,
    val cachedTokens: Long = 0,
    val agent: String = purpose,
    val round: Int? = null,
    val failure: String? = null,
    val sent: PromptSize = PromptSize.NONE,
    val provider: String = "",
    val thinking: String? = null,
    val failureLog: String? = null,
)
