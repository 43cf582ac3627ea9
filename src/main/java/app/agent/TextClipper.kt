package app.agent

/**
 * Shortens text to a limit by removing whole lines from its end, naming what was left out —
 * never by cutting characters from the middle of a line.
 */
internal object TextClipper {
    fun clipToLimit(
        text: String,
        limit: Int,
        note: String,
    ): String {
        if (text.length <= limit) return text
        val lines = text.split('\n')
        var length = 0
        var keep = 0
        // Each line counts one extra character for its newline, so a limit of 10 keeps "abcd" and
        // "efgh" (5 + 5). The marker itself is not counted against the limit.
        while (keep < lines.size && length + lines[keep].length + 1 <= limit) {
            length += lines[keep].length + 1
            keep++
        }
        val hidden = lines.size - keep
        val hiddenChars = lines.drop(keep).sumOf { it.length + 1 } - 1
        val kept = lines.take(keep).joinToString("\n")
        val marker =
            "[Not shown: ${if (hidden == 1) {
                "line ${keep + 1}"
            } else {
                "lines ${keep + 1}–${lines.size}"
            }} of ${lines.size} (${hiddenChars} characters): this passed the $limit-character guard. ${note.trim()}]"
        // If even the first line is too long, only the marker is returned.
        return if (kept.isEmpty()) marker else "$kept\n$marker"
    }
}
