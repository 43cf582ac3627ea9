package app.agent

import tools.jackson.databind.JsonNode

/** Base for readers of a CLI's JSON event output. */
internal abstract class ModelClient2(private val onLine: (String) -> Unit) {
    var model: String? = null
    var startTimeout: Long = 0L
    var idleTimeout: Long = 0L
    var totalTimeout: Long = 0L
    var cut = false

    /**
     * Each subclass decides how one decoded JSON event from the CLI is handled.
     */
    abstract fun handleEvent(event: JsonNode)

    var chunk: String? = null

    var isStreaming = false

    abstract fun readText(): String
}
