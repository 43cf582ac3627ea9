/*
 * Reads optional fields from a Jackson JsonNode, turning absent, JSON null, blank or unparseable
 * values into null or an empty list instead of failing. requireString builds on getString and
 * throws SavedResultNotFoundException when the field yields nothing.
 */
package app.agent

import tools.jackson.databind.JsonNode

/** Null-tolerant JSON field accessors. */
internal object JsonFields {
    fun getString(node: JsonNode, field: String): String? {
        val child = node[field] ?: return null
        if (child.isNull) return null

        // Non-string values keep their JSON text, so a number 5 yields "5".
        val value = if (child.isString) {
            child.asString()
        } else {
            child.toString()
        }.trim()

        return value.takeIf { it.isNotBlank() }
    }

    fun requireString(node: JsonNode, field: String): String =
        getString(node, field) ?: throw SavedResultNotFoundException("$field is required.")

    fun getInt(node: JsonNode, field: String): Int? {
        val child = node[field]
        if (child == null || child.isNull) {
            return null
        }

        return if (child.isNumber) {
            child.asInt()
        } else {
            // A numeric string such as " 42 " becomes 42; other text gives null.
            child.asString().trim().toIntOrNull()
        }
    }

    fun getBoolean(node: JsonNode, field: String): Boolean? {
        val child = node[field]
        if (child == null || child.isNull) {
            return null
        }

        return if (child.isBoolean) {
            child.asBoolean()
        } else {
            // Only "true" or "false", in any case after trimming, are accepted; "yes" or "1" gives
            // null.
            child.asString().trim().lowercase().toBooleanStrictOrNull()
        }
    }

    fun getStringList(node: JsonNode, field: String): List<String> {
        val child = node[field] ?: return emptyList()
        return if (child.isArray) {
            child.filterNot { it.isNull }.mapNotNull {
                // Null and blank elements are dropped, so the list can be shorter than the array.
                val value = if (it.isString) {
                    it.asString()
                } else {
                    it.toString()
                }.trim()
                value.takeIf { value -> value.isNotBlank() }
            }
        } else {
            // A scalar value becomes a one-element list, reusing getString's trimming and blank
            // check.
            getString(node, field)?.let { listOf(it) } ?: emptyList()
        }
    }
}
