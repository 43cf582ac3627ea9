package com.altatix.ai.session

/**
 * How a session stopped and what it settled on.
 *
 * @property reason Why the session stopped: "done", "quiet", "model", "turn", "said", or any other
 * reason, which counts as a limit (see [limited]).
 * @property summary Final text for the caller, if any.
 * @property actions Total actions the session performed.
 * @property rounds Total model rounds the session used.
 * @property written The finished report, when there is one.
 * @property failure The exception the session hit, when there was one.
 * @property cut Whether the session was cut off.
 */
data class SessionEnd(
    val reason: String,
    val summary: String?,
    val actions: Int,
    val rounds: Int,
    val written: String? = null,
    val failure: Exception? = null,
    val cut: Boolean = false,
) {
    /**
     * True when [reason] is none of the regular finishes, i.e. a limit stopped the session.
     */
    val limited: Boolean get() = reason !in setOf("done", "quiet", "model", "turn", "said")
}
