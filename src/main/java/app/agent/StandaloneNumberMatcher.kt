package app.agent

/**
 * Tells whether a number appears in a text as a standalone number, i.e. not embedded in a decimal,
 * version or hyphenated token (`1.5`, `v2-beta`) and not a dotted qualified reference (`repo.foo:7`).
 * `\w` here is Unicode-aware through `(?U)`.
 */
object StandaloneNumberMatcher {
    /** True iff [number] occurs in [text] with no `\w`/`.`/`-` touching it and not part of a dotted `:N` qualifier. */
    fun containsNumber(
        text: String,
        number: Int,
    ): Boolean {
        // A bare number matches only when nothing word-like touches either side. Every occurrence
        // is checked (findAll), so a disqualified first one can't hide a later standalone one.
        val pattern = Regex("""(?U)(?<![\w.-])$number(?![\w-])(?![.:]\d)""")
        // A match counts only if no dotted `:N` qualifier directly precedes it.
        return pattern.findAll(text).any { !isQualifiedAt(text, it.range.first) }
    }

    /** A `:N` preceded by a dotted path segment is a qualified reference, not a standalone number. */
    private val trailingDotSegment = Regex("""(?U)\.[\w-]+\z""")

    private fun isQualifiedAt(
        text: String,
        index: Int,
    ): Boolean {
        // `repo.a-b:7` — taken only when the dotted qualifier directly precedes the
        // colon; `repo . title: 7` keeps its bare match.
        if (index <= 0 || text[index - 1] != ':') return false
        // For `repo.foo:7` the text before the colon is `repo.foo`, which ends in `.foo`, so it is
        // qualified; `title:7` has no dot and stays standalone.
        return trailingDotSegment.containsMatchIn(text.substring(0, index - 1))
    }
}
