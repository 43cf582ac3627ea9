package app.agent

import com.altatix.ai.provider.ModelOption

/**
 * Parses a plain-text model listing into [ModelOption]s for the model picker,
 * one candidate per line.
 *
 * This is a best-effort parse. It is deliberately permissive: lines that don't
 * look like a model (headers, blank lines, entries ending in ":") are skipped
 * rather than raising.
 */
object ModelListParser {
    /** Splits a model row's id from its description (tab, " - ", or wide spaces). */
    private val columnSplitter = Regex("""\t+| - |  +""")

    /** A leading token that looks like a model/agent id (no spaces). */
    private val nameTokenPattern = Regex("""[A-Za-z0-9][A-Za-z0-9._:/@+-]*""")

    /** Tokens that mark the row as the currently-active model. */
    private val markerPattern = Regex("""\((current|default|selected)\)""", RegexOption.IGNORE_CASE)

    /**
     * Words that name a section or column rather than a model. The
     * case-insensitive name check rejects whole-name matches only, so a real id
     * such as `available-1.0` still passes.
     */
    private val headingKeywords =
        setOf("available", "models", "model", "fetching", "loading", "usage", "error", "note", "tip")

    /**
     * Duplicate ids keep the first row seen.
     */
    fun parse(output: String): List<ModelOption> =
        output
            .lineSequence()
            .map { it.cleanLine() }
            .filter(String::isNotEmpty)
            .mapNotNull { line -> parseLine(line) }
            .distinctBy { it.id }
            .toList()

    private fun parseLine(line: String): ModelOption? {
        // With limit 2 only the first separator splits. For example, "gpt-4  fast - cheap" gives
        // id "gpt-4" and description "fast - cheap".
        val parts = line.split(columnSplitter, limit = 2)
        val head = parts[0].trim()
        // Reject section headers like "Available Models:" and column names.
        if (!nameTokenPattern.matches(head) || head.endsWith(":") || head.lowercase() in headingKeywords) return null

        val description = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // A name without digits or separators and no description is usually a header, not a model id.
        if (description == null && head.none { it.isDigit() || it == '-' || it == '/' || it == '.' }) return null

        // Without a description, the id doubles as the label.
        return ModelOption(id = head, label = description ?: head)
    }

    /** Drops list bullets and "(current)" style markers. */
    private fun String.cleanLine(): String {
        // Only one leading "*" and then one "-" are removed; leftover spaces are trimmed after the
        // marker is stripped.
        val withoutBullet = trim().removePrefix("*").removePrefix("-")
        return markerPattern.replace(withoutBullet, "").trim()
    }
}
