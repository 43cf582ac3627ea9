/*
 * Turns the CLI's stream-json events, one JsonNode at a time, into streamed text, folder-read
 * entries and token counts. Agent text deltas go to onText and also into a buffer. When a tool
 * step turns ACTIVE, the buffer is flushed as a "said" entry and the tool call is mapped through
 * AntigravityProvider.toFolderRead. The result event fills in usage and either a failure or the
 * final response, which readText prefers over the buffer.
 */
package app.agent

import com.altatix.ai.FolderRead
import tools.jackson.databind.JsonNode

/** Parses the stream-json events of the Antigravity CLI. */
internal class StreamParser(
    private val onText: (String) -> Unit,
    private val onFolderRead: (FolderRead) -> Unit
) : ModelClient(onText) {

    /** Agent text streamed since the last tool call. */
    private val text = StringBuilder()

    /** The final response from the result event. */
    private var response: String? = null

    override fun handleEvent(event: JsonNode) {
        // Unknown event and step types fall through; missing fields read as empty, so such events
        // change nothing.
        when (event.path("event").asString("")) {
            "init" -> event.path("init").path("model").asString(null)?.takeIf { it.isNotBlank() }?.let { model = it }
            "step_update" -> {
                val update = event.path("step_update")
                when (update.path("step_type").asString("")) {
                    "agent_response" -> {
                        val chunk = update.path("text_delta").asString("")
                        if (chunk.isNotEmpty()) {
                            text.append(chunk)
                            onText(chunk)
                        }
                    }
                    "tool" -> if (update.path("state").asString("") == "ACTIVE") {
                        // Text streamed before a tool call is reported as its own entry.
                        if (text.isNotEmpty()) {
                            val said = text.toString().trim()
                            onFolderRead(FolderRead("said", said))
                            text.setLength(0)
                        }
                        // Falls back to tool_info.name when tool_name is blank; a name
                        // toFolderRead does not map adds no entry.
                        val tool = update.path("tool_name").asString("")
                            .ifBlank { update.path("tool_info").path("name").asString("") }
                        val input = update.path("tool_info").path("parameters")
                        AntigravityProvider.toFolderRead(tool, input)?.let(onFolderRead)
                    }
                }
            }
            "result" -> {
                streamed = true
                event.path("result").let { r ->
                    cachedTokens = r.path("usage").path("cache_read_tokens").asLong(0)
                    // Input counts include cache reads: 100 input and 40 cached tokens give 140.
                    inputTokens = r.path("usage").path("input_tokens").asLong(0) + cachedTokens
                    outputTokens = r.path("usage").path("output_tokens").asLong(0)
                    val status = r.path("status").asString("SUCCESS")
                    if (status != "SUCCESS") {
                        // A missing status counts as success; otherwise a non-blank error wins,
                        // else the lowercased status.
                        failure = r.path("error").asString(null)?.takeIf { it.isNotBlank() } ?: status.lowercase()
                    } else {
                        response = r.path("response").asString(null)
                    }
                }
            }
        }
    }

    /** The final response when it is not blank; otherwise the streamed text, or null when nothing came. */
    override fun readText(): String? {
        val full = response
        if (!full.isNullOrBlank()) return full
        // A present but blank response yields the buffer, possibly "", so only a run with neither
        // gives null.
        if (response != null || text.isNotEmpty()) return text.toString()
        return null
    }
}
