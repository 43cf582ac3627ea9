package com.altatix.ai.session

import app.agent.AgentTool
import app.agent.JsonFields
import app.agent.SavedResultNotFoundException
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The agent's read-only tools over a folder's files: glob names files, grep returns the lines that
 * match and read_file pages through one file starting at any line. A page that stops before the end
 * says how to get the rest.
 *
 * A glob is matched against root-relative paths and a pattern with no slash against the file name.
 */
internal class FileTools(
    private val files: suspend () -> List<String>,
    private val read: suspend (String) -> String?,
    /** Called for every file read_file returns, with the path read and the text returned. */
    private val onRead: (String, String) -> Unit = { _, _ -> },
    /**
     * Whether [files] stopped at its limit, so some files are not in it: the answer to a glob and
     * the files a grep searches are then incomplete, and said so.
     */
    private val partial: suspend () -> Boolean = { false },
    /** A file longer than this many characters is not searched by grep. */
    private val grepMaxChars: Int = 1_000_000,
    /** A page's text is kept within this many characters: a page that would pass it ends there. */
    private val pageChars: Int = Int.MAX_VALUE,
    /** Called with the path and the first and last line number each time lines are shown in a tool
     * result. */
    private val onShown: (path: String, fromLine: Int, toLine: Int) -> Unit = { _, _, _ -> },
) {
    fun tools(): List<AgentTool> = listOf(globTool(), grepTool(), readFileTool())

    private fun globTool(): AgentTool {
        val schema = JsonObjectSchema.builder()
            .addStringProperty("pattern", "The glob.")
            .addIntegerProperty("offset", "Skip this many matches, for the next page.")
            .required("pattern")
            .build()
        return AgentTool(
            name = "glob",
            description = "Find files by a glob from the folder's root: **/*.kt, src/**/Order*, " +
                "**/{routes,controllers}/**. Sorted paths, a page at a time.",
            parameters = schema,
            resumable = true,
            exchanges = true,
            isReadOnly = true,
        ) { args ->
            val pattern = JsonFields.requireString(args, "pattern")
            val matches = matchGlob(files(), pattern)
            page(matches, JsonFields.getInt(args, "offset") ?: 0,
                pageSize = 300, maxChars = pageChars,
                header = "${matches.size} files match $pattern") { it }.first + truncationNote()
        }
    }

    /** The line that says a listing is not all there: [files] stopped at its limit, so the glob's
     * answers and the files a grep searches may be missing some files. */
    private suspend fun truncationNote(): String =
        if (partial()) "\nThe folder's list of files stopped at its limit: some files are not " +
            "listed or searched; read one by its path." else ""

    private fun grepTool(): AgentTool {
        val schema = JsonObjectSchema.builder()
            .addStringProperty("pattern", "The regular expression: @GetMapping|@Get\\(, class \\w+Controller.")
            .addStringProperty("glob", "Only files matching this glob.")
            .addBooleanProperty("ignore_case", "Match either case.")
            .addBooleanProperty("files_only", "List the matching files, with how many lines match in each.")
            .addIntegerProperty("offset", "Skip this many results, for the next page.")
            .required("pattern")
            .build()
        return AgentTool(
            name = "grep",
            description = "Find lines matching a regular expression (Java syntax) in the folder's " +
                "files: file:line: the whole line, a page at a time. Narrow it with a glob (**/*.kt). " +
                "files_only lists the files that match instead.",
            parameters = schema,
            resumable = true,
            exchanges = true,
            isReadOnly = true,
        ) { args ->
            val pattern = JsonFields.requireString(args, "pattern")
            val regex = try {
                Regex(pattern,
                    if (JsonFields.getBoolean(args, "ignore_case") == true) setOf(RegexOption.IGNORE_CASE) else emptySet())
            } catch (e: PatternSyntaxException) {
                // A pattern that does not compile ends the call with the regex syntax error
                // instead of a result.
                throw SavedResultNotFoundException("$pattern is not a regular expression: ${e.description}.")
            }
            // The glob narrows the file list only; grepFiles sorts it again either way.
            val files = JsonFields.getString(args, "glob")?.let { matchGlob(this.files(), it) } ?: this.files()
            val (hits, skipped) = grepFiles(files, regex)
            val note = if (skipped > 0) "; $skipped large, binary or unreadable files not searched" else ""
            val offset = JsonFields.getInt(args, "offset") ?: 0
            if (JsonFields.getBoolean(args, "files_only") == true) {
                // Insertion order keeps the files in the sorted order the hits came in.
                val byFile = LinkedHashMap<String, MutableList<Hit>>()
                hits.forEach { byFile.getOrPut(it.file) { mutableListOf() }.add(it) }
                val lines = byFile.entries.map { "${it.key} (${it.value.size})" }
                val (page, _) = page(lines, offset, pageSize = 200, maxChars = pageChars,
                    header = "${byFile.size} files match /$pattern/$note") { it }
                // files_only shows no match's line, so no line is reported as shown.
                page + truncationNote()
            } else {
                // Distinct files give the file count in the header.
                val files = hits.distinctBy { it.file }
                val (page, shown) = page(hits, offset, pageSize = 200, maxChars = pageChars,
                    header = "${hits.size} lines in ${files.size} files match /$pattern/$note") {
                        hit -> "${hit.file}:${hit.line}: ${hit.text}" }
                // Report the match lines on this page as shown.
                shown.forEach { onShown(it.file, it.line, it.line) }
                page + truncationNote()
            }
        }
    }

    private fun readFileTool(): AgentTool {
        val schema = JsonObjectSchema.builder()
            .addStringProperty("path", "The file, from the folder's root.")
            .addIntegerProperty("offset", "The first line to show, from 1.")
            .addIntegerProperty("limit", "How many lines; 400 by default.")
            .required("path")
            .build()
        return AgentTool(
            name = "read_file",
            description = "Read a file of the folder with its line numbers: from offset (a line to " +
                "jump to, from 1), limit lines (up to 2000). Says which lines of how many it gave.",
            parameters = schema,
            resumable = true,
            exchanges = true,
            isReadOnly = true,
        ) { args ->
            val path = JsonFields.requireString(args, "path").removePrefix("./").removePrefix("/")
            val content = read(path) ?: throw SavedResultNotFoundException(
                "$path cannot be read: give a path from the folder's root, as glob lists them.")
            // The whole file is passed on, not just the page shown.
            onRead(path, content)
            // Splitting text that ends in a newline leaves an empty last element; dropping it
            // makes "a\nb\n" two lines. An empty file stays one empty line, so lines is never
            // empty.
            val lines = content.lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
            val start = (JsonFields.getInt(args, "offset") ?: 1).coerceIn(1, lines.size.coerceAtLeast(1))
            val window = (JsonFields.getInt(args, "limit") ?: 400).coerceIn(1, 2000)
            // The lines end before their text would pass pageChars; the first line is always shown.
            var end = (start + window - 1).coerceAtMost(lines.size)
            var chars = 0
            var line = start - 1
            while (line < end) {
                // The check only applies from the second line on, so the first line is always
                // shown. With pageChars 100 and 60-character lines, the first line costs 61 and
                // the second would reach 122, so the page ends after one line.
                if (line >= start && chars + lines[line].length + 1 > pageChars) break
                chars += lines[line].length + 1
                line++
            }
            // line is now the 1-based number of the last line kept, and the next page starts after
            // it.
            end = line
            val width = end.toString().length
            // Report the lines shown.
            if (end >= start) onShown(path, start, end)
            buildString {
                append("$path: lines $start–$end of ${lines.size}")
                append(if (end < lines.size) "; offset=${end + 1} for the rest.\n" else ".\n")
                for (n in start..end) append(n.toString().padStart(width)).append('\t')
                    .append(lines[n - 1]).append('\n')
            }.trimEnd()
        }
    }

    private data class Hit(val file: String, val line: Int, val text: String)

    /** Every hit in [files] and how many files could not be searched; the files are read in
     * parallel, at most 16 at a time. */
    private suspend fun grepFiles(files: List<String>, regex: Regex): Pair<List<Hit>, Int> = coroutineScope {
        /**
         * All reads are started at once; the semaphore lets only 16 of them read at a time.
         */
        val gate = Semaphore(16)
        /**
         * Sorting first and awaiting in list order keeps the hits grouped by file in path order,
         * whatever order the parallel reads finish in.
         */
        files.sorted().map { path -> async(Dispatchers.IO) {
            gate.withPermit {
                // Cancellation is rethrown so the tool can still be stopped. Any other read
                // failure counts the file as not searched instead of failing the grep.
                val content = try { read(path) } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { null }
                when {
                    // A NUL character marks the file as binary.
                    content == null || content.length > grepMaxChars || content.indexOf('\u0000') >= 0 ->
                        emptyList<Hit>() to 1
                    else -> content.lineSequence().mapIndexedNotNull { i, line ->
                        if (regex.containsMatchIn(line)) Hit(path, i + 1, line) else null
                    }.toList() to 0
                }
            }
        } }.awaitAll().filterNotNull().let { parts -> parts.flatMap { it.first } to parts.sumOf { it.second } }
    }

    /** Glob matching and paging: a page names what was left out and the offset of the next page. */
    companion object Pager {
        /** Matches [glob] against root-relative [files]: a slash anchors the whole path; a pattern
         * with no slash also matches the file name. The matches are sorted. */
        fun matchGlob(files: List<String>, glob: String): List<String> {
            // Listed paths are root-relative, so a leading ./ or / is dropped before matching.
            val pattern = glob.trim().removePrefix("./").removePrefix("/")
            val matcher = try {
                FileSystems.getDefault().getPathMatcher("glob:$pattern")
            } catch (e: IllegalArgumentException) {
                throw SavedResultNotFoundException("$glob is not a glob: ${e.message}")
            }
            // A **/ should also match the bare file at the root (**/Main.kt matches Main.kt).
            val rootFile = if (pattern.startsWith("**/"))
                FileSystems.getDefault().getPathMatcher("glob:${pattern.removePrefix("**/")}") else null
            val nameOnly = !pattern.contains('/')
            return files.filter { path ->
                val p = Path.of(path)
                matcher.matches(p) || rootFile?.matches(p) == true ||
                    (nameOnly && matcher.matches(p.fileName ?: return@filter false))
            }.sorted()
        }

        /** Renders up to [pageSize] items from [offset] (clamped), stopping before [maxChars] would be
         * passed, and names what was left out and how to reach it. A page always carries at least
         * one item, so an item bigger than the whole page still arrives rather than paging forever. */
        private fun <T> page(all: List<T>, offset: Int, pageSize: Int, maxChars: Int, header: String, render: (T) -> String): Pair<String, List<T>> {
            // A negative offset starts at 0, and one past the end gives an empty page.
            val from = offset.coerceIn(0, all.size)
            val batch = all.subList(from, (from + pageSize).coerceAtMost(all.size))
            val printed = buildList {
                var chars = 0
                for (item in batch) {
                    val line = render(item)
                    // The first item is always kept, so an item longer than maxChars still
                    // arrives.
                    if (isNotEmpty() && chars + line.length + 1 > maxChars) break
                    add(line)
                    chars += line.length + 1
                }
            }
            val showing = printed.size
            val next = from + showing
            val rest = when {
                // With 500 items, offset 0 and 300 items fitting, this reads "; showing 1–300,
                // offset=300 for the next page".
                next < all.size -> "; showing ${from + 1}–$next, offset=$next for the next page"
                from > 0 -> "; showing ${from + 1}–$next"
                else -> ""
            }
            // Only the printed items are returned, so callers report just what the page shows.
            return buildString {
                append(header).append(rest).append('.')
                for (line in printed) append('\n').append(line)
            } to all.subList(from, next)
        }
    }
}
