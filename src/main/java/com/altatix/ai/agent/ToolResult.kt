package com.altatix.ai.agent

/**
 * The observation returned by a tool.
 *
 * @property text The observation text.
 * @property status What the tool reached.
 * @property outputs Renderer-facing supplements. Defaults empty.
 */
data class ToolResult(
    val text: String,
    val status: ToolStatus = ToolStatus.SUCCESS,
    val outputs: List<ToolOutput> = emptyList(),
) {
    /** The first line of [text], trimmed, or empty. */
    val summary: String get() = text.lineSequence().firstOrNull()?.trim().orEmpty()

    companion object {
        /** @param text the observation
         * @param outputs renderer-facing supplements */
        fun success(text: String, outputs: List<ToolOutput> = emptyList()) = ToolResult(text, ToolStatus.SUCCESS, outputs)

        // Only success takes outputs; refused, failed and unknown results always carry an empty
        // outputs list.
        fun refused(text: String) = ToolResult(text, ToolStatus.REFUSED)

        fun failed(text: String) = ToolResult(text, ToolStatus.FAILED)

        // PENDING and PARTIAL have no factory here, so those statuses are built through the
        // constructor.
        fun unknown(text: String) = ToolResult(text, ToolStatus.UNKNOWN)
    }
}
