package app.agent

import tools.jackson.databind.JsonNode

/** Base for readers of a CLI's JSON event output. */
internal abstract class ModelClient(private val onText: (String) -> Unit) {
    var model: String? = null
    var inputTokens: Long = 0L
    var outputTokens: Long = 0L
    var cachedTokens: Long = 0L
    var truncated = false

    /**
     * Each subclass decides how one decoded JSON event from the CLI is handled.
     */
    abstract fun handleEvent(event: JsonNode)

    var failure: String? = null

    var streamed = false

    abstract fun readText(): String?
}
