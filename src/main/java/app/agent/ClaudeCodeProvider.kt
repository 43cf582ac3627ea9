/*
 * Runs the Claude Code CLI in print mode and turns its stream-json output into text, folder reads
 * and usage figures. buildArgs assembles the argv, and toPrompt passes the flat conversation
 * prompt through unchanged. newParser creates a ClaudeStreamParser, whose handleEvent takes one
 * JSON event at a time: text chunks go to onDelta, and tool calls and the text said before them go
 * to onFolderRead. Model, token counts, truncation and failure are written to the inherited
 * ModelClient fields, and readText picks the final answer once the stream has ended.
 */
package app.agent

import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ToolTags
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Claude Code: driven in `-p` mode with stream-json output, which carries Anthropic Messages API
 * events (message_start, content_block_start, content_block_delta, message_delta) and a final `result`.
 */
internal object ClaudeCodeProvider : ProviderBase(
    name = "Claude Code",
    installHint = "Install Claude Code (claude.com/claude-code) and sign in once by running `claude`.",
    signInHint = "Run `claude` in a terminal once and sign in.",
) {
    /**
     * Overrides the base default of false, so this provider reports that its CLI may read the
     * working folder.
     */
    override val readsFolder = true

    override fun buildArgs(binary: String, model: String, reasoning: String, systemPrompt: String, workDir: Path, systemPromptFile: Path?, allowTools: Boolean): List<String> = buildList {
        // The parser below reads the result, assistant and stream_event events that arrive in this
        // output format.
        addAll(listOf(binary, "-p", "--output-format", "stream-json", "--verbose", "--include-partial-messages"))
        // These flags are added whether or not tools are allowed; only the --tools value depends
        // on allowTools.
        addAll(
            listOf(
                // Read-only tools only when folder reading is allowed; otherwise no tools at all.
                "--tools", if (allowTools) "Read,Grep,Glob,Bash" else "",
                "--no-session-persistence",
                "--setting-sources", "",
                "--strict-mcp-config",
                "--disable-slash-commands",
            )
        )
        // A blank prompt is replaced by a fixed default, so --system-prompt never gets an empty
        // value.
        addAll(listOf("--system-prompt", systemPrompt.ifBlank { "You are a helpful assistant." }))
        // A blank model or "default" adds no --model flag, so the CLI chooses the model itself.
        if (model.isNotBlank() && model != "default") {
            addAll(listOf("--model", model))
        }
        // The flag is added only when the level maps: "minimal" gives "--effort low", while an
        // unknown or blank level adds nothing.
        ProviderBase.effortLevel(reasoning)?.let { addAll(listOf("--effort", it)) }
    }

    /**
     * The single-argument form is enough, because the base two-argument toPrompt falls back to it
     * and ignores allowTools.
     */
    override fun toPrompt(conversation: ToolTags.Flat) = conversation.prompt

    override fun newParser(onDelta: (String) -> Unit, onFolderRead: (FolderRead) -> Unit) =
        ClaudeStreamParser(onDelta, onFolderRead)

    /** What a Claude Code tool call reads, or null for any other tool. */
    private fun readToolCall(type: String, input: JsonNode): FolderRead? = when (type) {
        "Read" -> input.path("file_path").asString(null)?.let { FolderRead("file", it) }
        "Grep" -> input.path("pattern").asString(null)?.let { FolderRead("search", it) }
        "Glob" -> input.path("pattern").asString(null)?.let { FolderRead("list", it) }
        "Bash" -> input.path("command").asString(null)?.let { FolderRead("command", it) }
        else -> null
    }

    /** Parses Claude Code's stream-json events. */
    internal class ClaudeStreamParser(
        private val onDelta: (String) -> Unit,
        private val onFolderRead: (FolderRead) -> Unit,
    ) : ModelClient(onDelta) {
        /** Text streamed since the last tool call. */
        private val messageText = StringBuilder()
        /** The final `result` event's own text. */
        private var resultText: String? = null

        /**
         * Event types other than result, assistant and stream_event are ignored.
         */
        override fun handleEvent(json: JsonNode) {
            when (json.path("type").asString("")) {
                "result" -> {
                    // Marks that the stream reached its result event.
                    streamed = true
                    val usage = json.path("usage")
                    cachedTokens = usage.path("cache_read_input_tokens").asLong(0)
                    // Input tokens add fresh, cache-creation and cache-read tokens; for example
                    // 100 + 20 + 300 gives 420, of which cachedTokens is 300.
                    inputTokens = usage.path("input_tokens").asLong(0) +
                        usage.path("cache_creation_input_tokens").asLong(0) +
                        cachedTokens
                    outputTokens = usage.path("output_tokens").asLong(0)
                    // Truncation is set here or by a message_delta sub-event, so either source is
                    // enough to mark it.
                    if (json.path("stop_reason").asString("") == "max_tokens") {
                        truncated = true
                    }
                    // Only populate model when the stream didn't already report it.
                    val modelKey = json.path("modelUsage").propertyNames().firstOrNull()
                    // The first modelUsage key is used only as a fallback for a model that
                    // message_start did not supply.
                    if (modelKey != null && model == null) {
                        model = modelKey
                    }
                    val text = json.path("result").asString(null)
                    val isError = json.path("is_error").asBoolean(false)
                    val subtype = json.path("subtype").asString("success")
                    when {
                        // A missing subtype counts as success. On failure the result text is used
                        // if it is not blank, then the subtype, then "error".
                        isError || subtype != "success" ->
                            failure = text?.takeIf { it.isNotBlank() } ?: json.path("subtype").asString("error")
                        else -> resultText = text
                    }
                }
                "assistant" -> {
                    val blocks = json.path("message").path("content")
                    // Each tool_use block whose tool readToolCall knows is reported as a folder
                    // read; other tools are skipped without notice.
                    for (part in blocks) {
                        if (part.path("type").asString("") == "tool_use") {
                            val toolName = part.path("name").asString("")
                            val input = part.path("input")
                            val read = readToolCall(toolName, input)
                            if (read != null) {
                                onFolderRead(read)
                            }
                        }
                    }
                }
                "stream_event" -> {
                    // Partial-messages sub-events: message_start records the model; content_block_delta
                    // streams text; content_block_start flushes the text spoken before a tool_use;
                    // message_delta records stop_reason.
                    val sub = json.path("event")
                    when (sub.path("type").asString("")) {
                        "message_start" -> {
                            // A message_start with no model keeps the model already recorded.
                            model = sub.path("message").path("model").asString(null) ?: model
                        }
                        "content_block_delta" -> {
                            val delta = sub.path("delta")
                            if (delta.path("type").asString("") == "text_delta") {
                                val chunk = delta.path("text").asString("")
                                // Empty chunks are neither buffered nor forwarded.
                                if (chunk.isNotEmpty()) {
                                    messageText.append(chunk)
                                    onDelta(chunk)
                                }
                            }
                        }
                        "content_block_start" -> {
                            val blockType = sub.path("content_block").path("type").asString("")
                            if (blockType == "tool_use") {
                                // The text spoken before a tool call is reported as "said"
                                // (trimmed, and possibly empty). The buffer is then cleared, so
                                // messageText holds only text after the last tool call, which
                                // readText falls back to.
                                onFolderRead(FolderRead("said", messageText.toString().trim()))
                                messageText.setLength(0)
                            }
                        }
                        "message_delta" -> {
                            // A message_delta whose stop_reason is max_tokens marks the reply as
                            // truncated.
                            if (sub.path("delta").path("stop_reason").asString("") == "max_tokens") {
                                truncated = true
                            }
                        }
                    }
                }
            }
        }

        /**
         * The `result` event's text when it is not blank; otherwise the accumulated streamed text,
         * or null when neither a result nor any text arrived.
         */
        override fun readText(): String? =
            resultText?.takeIf { it.isNotBlank() }
                ?: messageText.toString().takeIf { resultText != null || it.isNotEmpty() }
    }
}
