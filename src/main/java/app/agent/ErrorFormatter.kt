package app.agent

/**
 * Formats a failure as one string with its type, message, and cause chain.
 */
object ErrorFormatter {
    private const val TOTAL_KEPT = 32_000
    private const val HALF = TOTAL_KEPT / 2

    /**
     * Produces a single string from [e] and up to seven of its causes. [transform] is applied to each
     * exception's message; exception types are never transformed. A result longer than `32_000` chars
     * keeps only its first and last halves of that size, with a note on how many characters were left out.
     */
    fun format(e: Throwable, transform: (String) -> String): String {
        // Stops when a cause is its own cause; eight entries means [e] plus seven causes.
        val chain = generateSequence(e) { it.cause?.takeIf { c -> c !== it } }
            .take(8)
            .joinToString("\ncaused by ") { t ->
                "${t::class.simpleName ?: "Exception"}: ${transform(t.message.orEmpty())}".trimEnd()
            }
        if (chain.length <= TOTAL_KEPT) return chain
        // For a 40_000-char chain: first 16_000, a note of 8_000 left out, last 16_000; the note
        // makes it slightly longer.
        return "${chain.take(HALF)}\n… ${chain.length - TOTAL_KEPT} characters not kept here …\n${chain.takeLast(HALF)}"
    }
}
