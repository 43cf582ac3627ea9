package com.altatix.ai.agent

/**
 * Renderer-facing tool output.
 *
 * @property kind Kind string, such as [SUMMARY], [LOCATIONS] or [CARD].
 * @property value Payload of the output, whatever the kind documents.
 */
data class ToolOutput(
    val kind: String,
    val value: Any?,
) {
    /**
     * Kind is a plain string, so values other than these three are also accepted.
     */
    companion object {
        /** Prose. */
        const val SUMMARY = "summary"

        /** Addressed places. */
        const val LOCATIONS = "locations"

        /** An app-defined card. */
        const val CARD = "card"
    }
}
