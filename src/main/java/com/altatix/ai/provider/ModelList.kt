package com.altatix.ai.provider

/** Every model a provider makes available: the suggestions plus where the list came from. */
data class ModelList(
    val provider: String,
    val source: String,
    val asOf: String? = null,
    val note: String? = null,
    val models: List<ModelOption> = emptyList(),
)
