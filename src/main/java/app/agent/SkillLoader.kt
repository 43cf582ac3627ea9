package app.agent

import com.altatix.ai.session.SessionSkill

/**
 * Loads skills from markdown resources. A skill file is a markdown document whose front matter - a
 * `---` delimited block of `key: value` lines - names the skill and carries what [SessionSkill] models.
 */
internal object SkillLoader {
    /**
     * Returns the skill defined by `<basePath>/<name>/SKILL.md`, read through [classLoader], for every
     * entry of [skillNames].
     *
     * @throws IllegalStateException if a file is missing or its front matter lacks the required fields.
     */
    fun loadSkills(basePath: String, skillNames: List<String>, classLoader: ClassLoader): List<SessionSkill> =
        skillNames.map { name ->
            val path = "$basePath/$name/SKILL.md"
            val text = classLoader.getResourceAsStream(path)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("No skill file at $path")
            parseSkill(text) ?: error("$path has no front matter with a name and a description")
        }

    /**
     * Parses a skill from its markdown source, or null when the front matter (or the required `name`
     * and `description` keys) is absent. The body after the closing `---` becomes the skill's
     * instructions.
     */
    fun parseSkill(source: String): SessionSkill? {
        // Leading blank lines are dropped so the opening `---` only has to be the first non-blank
        // line.
        val lines = source.trimStart().lines()
        if (lines.firstOrNull()?.trim() != "---") return null
        // The index is counted from the second line, so for "---", "name: a", "---" it is 1.
        val closing = lines.drop(1).indexOfFirst { it.trim() == "---" }.takeIf { it >= 0 } ?: return null
        val headerEnd = closing + 1
        // The limit of 2 keeps colons inside values, e.g. "description: a: b". Lines without a
        // colon are ignored, and a repeated key keeps its last value.
        val header = lines.subList(1, headerEnd).mapNotNull { line ->
            line.split(':', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
        }.toMap()

        val name = header["name"]?.takeIf { it.isNotBlank() } ?: return null
        val description = header["description"]?.takeIf { it.isNotBlank() } ?: return null
        val instructions = lines.drop(headerEnd + 1).joinToString("\n").trim()

        return SessionSkill(
            name,
            description,
            instructions,
            parseList(header, "allowed-tools"),
            parseList(header, "applies-to"),
        )
    }

    /** A comma-separated front matter value as a trimmed list; empty when the key is absent. */
    private fun parseList(header: Map<String, String>, key: String): List<String> =
        header[key].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
