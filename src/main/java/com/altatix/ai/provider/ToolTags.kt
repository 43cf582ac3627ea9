package com.altatix.ai.provider

import app.agent.JsonSupport
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.internal.JsonSchemaElementUtils
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ResponseFormatType

/**
 * Tools for models that take no native tools: the tools travel as prompt text, and the reply asks
 * for calls with one `<tool_calls>` block holding a JSON array of `{"name": …, "arguments": {…}}`.
 *
 * A conversation is laid out in order as `<user>`, `<assistant>` and `<tool_result>` blocks; an
 * assistant's earlier calls appear as the `<tool_calls>` block it sent.
 */
object ToolTags {
    const val OPEN = "<tool_calls>"
    const val CLOSE = "</tool_calls>"

    /** The name of the one call that an unreadable block becomes. */
    const val UNREADABLE = "unreadable_tool_call"

    /** A request as one system text and one prompt; media the prompt cannot carry is kept apart. */
    class Flat(val system: String, val prompt: String, val media: List<Content>)

    /** A reply's text without its tool blocks, and the calls those blocks asked for. */
    class Reply(val text: String, val requests: List<ToolExecutionRequest>)

    /**
     * [folderGranted] says that the model also reads the folder with its own tools; without it the
     * tools offered here are its only ones.
     */
    fun flatten(request: ChatRequest, folderGranted: Boolean = false): Flat {
        val messages = request.messages()
        val media = mutableListOf<Content>()
        val system = buildList {
            messages.filterIsInstance<SystemMessage>().map { it.text() }.filter { it.isNotBlank() }.forEach(::add)
            request.toolSpecifications()?.takeIf { it.isNotEmpty() }?.let { tools ->
                add(buildString {
                    append(TOOLS_HEADER)
                    append(if (folderGranted) OWN_TOOLS_TOO else ONLY_THESE_TOOLS)
                    for (tool in tools) {
                        append("\n\n<tool name=\"").append(tool.name()).append("\">\n")
                        tool.description()?.takeIf { it.isNotBlank() }?.let { append(it.trim()).append('\n') }
                        val schema = tool.parameters()?.let { JsonSchemaElementUtils.toMap(it) }
                            ?: mapOf("type" to "object", "properties" to emptyMap<String, Any>())
                        append("Arguments (JSON schema): ").append(JsonSupport.toJson(schema)).append('\n')
                        append("</tool>")
                    }
                })
            }
            responseFormatInstruction(request)?.let(::add)
        }.joinToString("\n\n")

        val prompt = messages.mapNotNull { message ->
            when (message) {
                is UserMessage -> {
                    val (texts, others) = message.contents().partition { it is TextContent }
                    media += others
                    val text = texts.joinToString("\n") { (it as TextContent).text() }
                    "<user>\n$text\n</user>"
                }
                is AiMessage -> buildString {
                    append("<assistant>\n")
                    message.text()?.takeIf { it.isNotBlank() }?.let { append(it.trim()).append('\n') }
                    if (message.hasToolExecutionRequests()) {
                        val calls = message.toolExecutionRequests().map { call ->
                            mapOf("id" to call.id(), "name" to call.name(), "arguments" to readArguments(call.arguments()))
                        }
                        append(OPEN).append('\n').append(JsonSupport.toJson(calls)).append('\n').append(CLOSE).append('\n')
                    }
                    append("</assistant>")
                }
                is ToolExecutionResultMessage ->
                    "<tool_result id=\"${message.id().orEmpty()}\" name=\"${message.toolName().orEmpty()}\">\n${message.text().orEmpty()}\n</tool_result>"
                else -> null
            }
        }.joinToString("\n\n")
        return Flat(system, prompt, media)
    }

    /** The request's response format asked for in words, or null when it asks for none. */
    fun responseFormatInstruction(request: ChatRequest): String? {
        val format = request.responseFormat() ?: return null
        if (format.type() != ResponseFormatType.JSON) return null
        val schema = format.jsonSchema()?.rootElement()
            ?: return "Reply with one JSON value only: no other text and no code fences."
        return "Reply with one JSON value only, with no other text and no code fences, that matches this JSON schema: " +
            JsonSupport.toJson(JsonSchemaElementUtils.toMap(schema))
    }

    /**
     * Takes every `<tool_calls>` block out of [text]. A block that is not a JSON array of calls with
     * names (or one such call) becomes a single call named [UNREADABLE]; a block left open runs to the end.
     */
    fun parseReply(text: String): Reply {
        if (!text.contains(OPEN)) return Reply(text, emptyList())
        val rest = StringBuilder()
        val requests = mutableListOf<ToolExecutionRequest>()
        var at = 0
        while (true) {
            val open = text.indexOf(OPEN, at)
            if (open < 0) {
                rest.append(text, at, text.length)
                break
            }
            rest.append(text, at, open)
            val close = text.indexOf(CLOSE, open + OPEN.length)
            val block = text.substring(open + OPEN.length, if (close < 0) text.length else close)
            requests += readCalls(block)
            if (close < 0) break
            at = close + CLOSE.length
        }
        return Reply(rest.toString().trim(), requests)
    }

    private fun readCalls(block: String): List<ToolExecutionRequest> {
        val body = block.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val calls = runCatching {
            val node = JsonSupport.mapper.readTree(body)
            val items = if (node.isArray) node.toList() else listOf(node)
            items.map { item ->
                val name = item.path("name").asString("")
                require(item.isObject && name.isNotBlank())
                val args = item.path("arguments").let { if (it.isString) JsonSupport.mapper.readTree(it.asString()) else it }
                ToolExecutionRequest.builder()
                    .id(item.path("id").asString(null)?.takeIf { it.isNotBlank() })
                    .name(name)
                    .arguments(if (args.isObject) JsonSupport.toJson(args) else "{}")
                    .build()
            }
        }.getOrNull()
        return calls ?: listOf(
            ToolExecutionRequest.builder()
                .name(UNREADABLE)
                .arguments(JsonSupport.toJson(mapOf("block" to block.trim())))
                .build(),
        )
    }

    /** A call's arguments as JSON when they read as JSON, else as the text they are. */
    private fun readArguments(arguments: String?): Any =
        runCatching { JsonSupport.mapper.readTree(arguments.orEmpty()) }.getOrNull()
            ?.takeIf { !it.isMissingNode }
            ?: arguments.orEmpty()

    /** Passes streamed text on to [sink] but holds back every `<tool_calls>` block. */
    class TagStreamer(private val sink: (String) -> Unit) {
        private val pending = StringBuilder()
        private var inBlock = false

        fun feed(chunk: String) {
            pending.append(chunk)
            while (true) {
                if (inBlock) {
                    val close = pending.indexOf(CLOSE)
                    if (close < 0) {
                        // Keeps only what may start the closing tag.
                        pending.delete(0, maxOf(0, pending.length - CLOSE.length + 1))
                        return
                    }
                    pending.delete(0, close + CLOSE.length)
                    inBlock = false
                } else {
                    val open = pending.indexOf(OPEN)
                    if (open >= 0) {
                        emit(pending.substring(0, open))
                        pending.delete(0, open + OPEN.length)
                        inBlock = true
                    } else {
                        // Text that may be the start of a tag waits for the next chunk.
                        val keep = (minOf(OPEN.length - 1, pending.length) downTo 1)
                            .firstOrNull { OPEN.startsWith(pending.substring(pending.length - it)) } ?: 0
                        emit(pending.substring(0, pending.length - keep))
                        pending.delete(0, pending.length - keep)
                        return
                    }
                }
            }
        }

        /** Hands on text held back as a possible tag start; an unfinished block is dropped. */
        fun flush() {
            if (!inBlock) emit(pending.toString())
            pending.setLength(0)
        }

        private fun emit(text: String) {
            if (text.isNotEmpty()) sink(text)
        }
    }

    private const val TOOLS_HEADER =
        "# Tools\n" +
            "To use the tools below, end your reply with one $OPEN block that holds a JSON array of calls, " +
            "each {\"name\": \"<tool>\", \"arguments\": {…}}, and write nothing after it:\n" +
            "$OPEN\n[{\"name\": \"<tool>\", \"arguments\": {}}]\n$CLOSE\n" +
            "Their results come back as <tool_result> blocks. A reply without a $OPEN block is your final answer.\n"
    private const val OWN_TOOLS_TOO =
        "You may also read the folder with your own read-only tools; these are the app's tools."
    private const val ONLY_THESE_TOOLS =
        "These are your only tools: use none of your own."
}
