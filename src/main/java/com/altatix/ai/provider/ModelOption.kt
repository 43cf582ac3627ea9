package com.altatix.ai.provider

/** One model the provider makes available, with an optional label and note. */
data class ModelOption(val id: String, val label: String? = null, val note: String? = null, val older: Boolean = false)
