package com.altatix.ai

/**
 * Only available, provider, model, keySource and priced must be given; every other field has a
 * default, so callers may omit them.
 */
data class AiStatus(
    val available: Boolean,
    val provider: String,
    val model: String,
    val keySource: String,
    val priced: Boolean,
    val lightModel: String? = null,
    val keyHint: String? = null,
    val keySaved: Boolean = false,
    val keyEditable: Boolean = false,
    val thinking: String? = null,
    /** Active provider id. */
    val providerId: String = "gemini",
    /** Per-provider config. */
    val providers: List<ProviderStatus> = emptyList(),
    /** Current base URL, if any. */
    val endpoint: String? = null,
    val unmetered: Boolean = false,
    /** Whether repo rules are read. */
    val readRepoRules: Boolean = true,
    val lightProvider: String? = null,
)
