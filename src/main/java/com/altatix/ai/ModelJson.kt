package com.altatix.ai

import app.agent.JsonSupport
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Lenient helpers for reading JSON out of model text.
 *
 * [findJsonObject] runs a real parser from each `{` so the first embedded JSON
 * object is found even when other braces appear in the surrounding text.
 */
object ModelJson {
    /**
     * Anchors apply to the whole string, so only a leading fence with an optional language tag and
     * a trailing fence are removed.
     */
    private val fencePattern = Regex("""^```[A-Za-z0-9_-]*\s*\n?|\n?```$""")
    private val whitespacePattern = Regex("""\s+""")

    /** Strips ``` ... ``` fences around the text. */
    fun stripFences(text: String): String =
        text.trim().replace(fencePattern, "").trim()

    /**
     * The first balanced JSON object in [text], found by parsing at each `{` with
     * the app mapper; if parsing fails, falls back to the span from the first `{`
     * to the last `}`.
     */
    fun findJsonObject(text: String): String? {
        var i = text.indexOf('{')
        while (i >= 0) {
            when (val found = parseAt(text, i)) {
                is Found.Whole -> return found.text
                // A parse error ends the scan, because a later brace could lie inside the broken
                // object and yield a fragment.
                Found.Broken -> break
                // Parsing at a brace always yields an object, so this case is the empty object {}.
                Found.None -> {}
            }
            i = text.indexOf('{', i + 1)
        }
        // Fallback: the widest span between the first '{' and the last '}'.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // Needs a brace before the last closing brace; otherwise there is no span.
        if (start in 0..<end) {
            return text.substring(start, end + 1)
        }
        return null
    }

    /** Outcome of trying to parse a single JSON object value at an offset. */
    private sealed interface Found {
        data class Whole(val text: String) : Found

        data object Broken : Found

        data object None : Found
    }

    /**
     * Parses one JSON value starting at [index] with the app Jackson mapper.
     * A non-empty object is [Found.Whole]; a parse error is [Found.Broken] so the
     * caller stops; any other value is [Found.None] so the caller tries the next `{`.
     */
    private fun parseAt(text: String, index: Int): Found {
        val tail = text.substring(index)
        return JsonSupport.mapper.createParser(tail).use { parser ->
            try {
                val node = parser.readValueAsTree<JsonNode>()
                if (node != null && node.isObject && !node.isEmpty) {
                    // The offset after one value marks the end of the object, so trailing text is
                    // dropped: "{"a":1} ok" gives {"a":1}.
                    Found.Whole(tail.substring(0, parser.currentLocation().charOffset.toInt()))
                } else {
                    Found.None
                }
            } catch (e: JacksonException) {
                Found.Broken
            }
        }
    }

    /** Parses a JSON object from model text, or null if no object can be read. */
    fun parseObject(text: String): JsonNode? {
        val json = findJsonObject(text) ?: return null
        // The fallback span may not be valid JSON, so a read failure becomes null.
        val node = runCatching { JsonSupport.mapper.readTree(json) }.getOrNull()
        return if (node?.isObject == true) node else null
    }

    fun getLimitedString(node: JsonNode?, key: String, limit: Int): String? {
        val value = node?.get(key)?.takeIf { it.isString }?.asString()
        if (value == null) {
            return null
        }
        // Whitespace runs, newlines included, become one space before clipping, so limit counts
        // normalized UTF-16 chars.
        val normalized = value.replace(whitespacePattern, " ").trim()
        val clipped = normalized.take(limit)
        // Don't leave a dangling high surrogate if `limit` split a surrogate pair.
        val safe = if (clipped.isNotEmpty() && clipped.last().isHighSurrogate()) clipped.dropLast(1) else clipped
        return safe.ifEmpty { null }
    }

    fun getString(node: JsonNode?, key: String): String? =
        node?.get(key)?.takeIf { it.isString }?.asString()

    fun getStringList(node: JsonNode?, key: String): List<String> {
        val array = node?.get(key) ?: return emptyList()
        if (!array.isArray) {
            return emptyList()
        }
        val out = ArrayList<String>()
        for (item in array) {
            // Non-string and blank items are dropped.
            val text = item.takeIf { it.isString }?.asString()?.trim()
            if (!text.isNullOrEmpty()) {
                out.add(text)
            }
        }
        return out
    }

    fun getNodeList(node: JsonNode?, key: String): List<JsonNode> {
        val array = node?.get(key) ?: return emptyList()
        return if (array.isArray) array.toList() else emptyList()
    }
}
