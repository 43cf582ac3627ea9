package app.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps results as files under root and reads them back as pages of lines. Blocking file work runs
 * on the IO dispatcher and is interrupted if the coroutine is cancelled.
 */
class SavedResultReader(
    /** Where saved results land. */
    private val root: Path,
) {
    /**
     * Saves a whole result under its name and returns the path.
     */
    suspend fun saveResult(
        name: String,
        text: String,
    ): String = runInterruptible(Dispatchers.IO) { writeSavedResult(name, this@SavedResultReader, text) }

    /** A page of a saved result, by line. */
    suspend fun readResultPage(
        name: String,
        offset: Int,
        limit: Int,
    ): String = runInterruptible(Dispatchers.IO) { readSavedLines(this@SavedResultReader, name, offset, limit) }

    /**
     * The `read_saved` tool: reads a saved result page by page.
     */
    fun readSavedToolSpec(): AgentTool =
        AgentTool(
            name = "read_saved",
            description =
                "Read a page of a result saved aside (a page's whole tree, an API's whole answer)," +
                    " by the path a tool gave.",
            parameters =
                JsonObjectSchema
                    .builder()
                    .addStringProperty("path", "The saved result's path.")
                    .addIntegerProperty("offset", "The first line, from 1.")
                    .addIntegerProperty("limit", "How many lines, up to 800.")
                    .required("path")
                    .build(),
            isReadOnly = true,
            execute = { arguments: JsonNode ->
                readResultPage(
                    JsonFields.requireString(arguments, "path"),
                    JsonFields.getInt(arguments, "offset") ?: 1,
                    JsonFields.getInt(arguments, "limit") ?: 200,
                )
            },
        )

    companion object {
        /**
         * Writes a whole result under its own name in the root, so it can be read back page
         * by page, and returns the path.
         */
        private fun writeSavedResult(
            name: String,
            reader: SavedResultReader,
            text: String,
        ): String {
            // The name joins the root directory, so its shape is checked: it must not spell out a path.
            require(name.matches(savedNamePattern)) { "A saved result's name is letters, digits, dots and dashes." }
            Files.createDirectories(reader.root)
            // Files.writeString writes UTF-8 and replaces any earlier file of the same name.
            val path = reader.root.resolve(name)
            Files.writeString(path, text)
            return path.toString()
        }

        private fun readSavedLines(
            reader: SavedResultReader,
            name: String,
            offset: Int,
            limit: Int,
        ): String {
            // A name that cannot be parsed counts as not found. Normalizing resolves ".." before
            // the root check, and startsWith compares whole path segments. A relative name
            // resolves against the working directory, not root, so the full path returned on save
            // is expected.
            val path = runCatching { Path.of(name).toAbsolutePath().normalize() }.getOrNull()
            if (path == null ||
                !path.startsWith(reader.root.toAbsolutePath().normalize()) ||
                !Files.isRegularFile(path)
            ) {
                // A path outside root, a missing file and a directory all give the same error.
                throw SavedResultNotFoundException("$name is not a saved result of this session.")
            }
            val lines = Files.readAllLines(path)
            val first = offset.coerceIn(1, lines.size.coerceAtLeast(1))
            val last = (first + limit.coerceIn(1, 800) - 1).coerceAtMost(lines.size)
            val truncated = last < lines.size
            return buildString {
                appendLine(
                    "Lines $first–$last of ${lines.size} of $name; truncated: $truncated" +
                        (if (truncated) " (read_saved offset=${last + 1} for the rest)" else "") + ".",
                )
                for (i in first..last) appendLine(lines[i - 1])
            }.trimEnd()
        }

        /** A saved result's name: 1 to 120 letters, digits, dots, underscores and dashes. */
        private val savedNamePattern = "[A-Za-z0-9._-]{1,120}".toRegex()
    }
}
