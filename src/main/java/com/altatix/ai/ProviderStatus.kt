package com.altatix.ai

/**
 * The connection state of one provider.
 */
data class ProviderStatus(
    val id: String,
    val label: String,
    val ready: Boolean,
    val detail: String? = null,
    val needsKey: Boolean = false,
    val signIn: String? = null,
    /**
     * How this provider is reached: [SUBSCRIPTION], [KEY] or [LOCAL].
     * Defaults to [KEY] when [needsKey] is set, else [SUBSCRIPTION].
     */
    val kind: String = if (needsKey) KEY else SUBSCRIPTION,
    val sendsTo: String? = null,
) {
    /**
     * kind is a plain string compared against these. The default picks only KEY or SUBSCRIPTION,
     * so LOCAL must be passed explicitly.
     */
    companion object {
        const val SUBSCRIPTION = "subscription"
        const val KEY = "key"
        const val LOCAL = "local"
    }
}
