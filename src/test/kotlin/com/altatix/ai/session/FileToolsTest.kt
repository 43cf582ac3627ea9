/*
 * Tests the glob, grep and read_file tools built by FileTools and the saved-result tool of
 * SavedResultReader against a temporary folder. folder() writes five files, wires FileTools to
 * them with plain file calls and records reads in reads and shown line ranges in shown. The
 * assertions compare the exact text each tool returns, so their header wording and paging numbers
 * are what the tools must produce.
 */
package com.altatix.ai.session

import app.agent.AgentTool
import app.agent.SavedResultNotFoundException
import app.agent.SavedResultReader
import com.altatix.ai.agent.ToolCall
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class FileToolsTest {
    @TempDir
    lateinit var dir: Path

    private val reads = mutableListOf<String>()
    private val shown = mutableListOf<String>()

    /**
     * pageChars defaults to no limit; read gives null for a path that is not a regular file.
     */
    private fun folder(pageChars: Int = Int.MAX_VALUE): Map<String, AgentTool> {
        dir.resolve("src/util").createDirectories()
        dir.resolve("src/Main.kt").writeText("fun main() {\n  println(\"Hello\")\n}\n")
        dir.resolve("src/util/Text.kt").writeText("val greeting = \"hello world\"\n")
        dir.resolve("README.md").writeText("Hello readme\nline2\nline3\n")
        // The NUL byte and big.txt's 300 characters, over grepMaxChars of 200, are the two files
        // grep reports as not searched.
        dir.resolve("bin.dat").writeText("Hello\u0000x")
        dir.resolve("big.txt").writeText("Hello ".repeat(50))
        return FileTools(
            files = { Files.walk(dir).use { s -> s.filter(Files::isRegularFile).map { dir.relativize(it).toString() }.toList() } },
            read = { p -> dir.resolve(p).takeIf(Files::isRegularFile)?.let { String(Files.readAllBytes(it)) } },
            onRead = { path, text -> reads += "$path:${text.length}" },
            grepMaxChars = 200,
            pageChars = pageChars,
            onShown = { path, from, to -> shown += "$path:$from-$to" },
        ).tools().associateBy { it.name }
    }

    /**
     * Wraps the JSON in a ToolCall with id "1" and returns only the result text.
     */
    private suspend fun AgentTool.exec(json: String) =
        execute(ToolCall("1", name, JsonMapper.builder().build().readTree(json))).text

    @Test
    fun `glob, grep and read_file page through a folder`() = runTest {
        val tools = folder()
        val glob = tools.getValue("glob")
        // Per this assertion, *.kt matches at any depth, not only at the root.
        assertEquals("2 files match *.kt.\nsrc/Main.kt\nsrc/util/Text.kt", glob.exec("""{"pattern":"*.kt"}"""))
        // Offset 1 skips the first match; "showing 2–2" counts from 1.
        assertEquals("2 files match **/*.kt; showing 2–2.\nsrc/util/Text.kt", glob.exec("""{"pattern":"**/*.kt","offset":1}"""))

        val grep = tools.getValue("grep")
        assertEquals(
            "3 lines in 3 files match /hello/; 2 large, binary or unreadable files not searched.\n" +
                "README.md:1: Hello readme\nsrc/Main.kt:2:   println(\"Hello\")\nsrc/util/Text.kt:1: val greeting = \"hello world\"",
            grep.exec("""{"pattern":"hello","ignore_case":true}"""),
        )
        // Each matching line is reported to onShown as a one-line range.
        assertEquals(listOf("README.md:1-1", "src/Main.kt:2-2", "src/util/Text.kt:1-1"), shown)
        // Without ignore_case only Text.kt has lowercase "hello"; "(1)" is its match count.
        assertEquals(
            "1 files match /hello/; 2 large, binary or unreadable files not searched.\nsrc/util/Text.kt (1)",
            grep.exec("""{"pattern":"hello","files_only":true}"""),
        )
        // With the glob limiting the search to .kt files, bin.dat and big.txt are not candidates,
        // so the skip note is absent.
        assertEquals(
            "2 lines in 2 files match /(?i)hello/.\nsrc/Main.kt:2:   println(\"Hello\")\nsrc/util/Text.kt:1: val greeting = \"hello world\"",
            grep.exec("""{"pattern":"(?i)hello","glob":"**/*.kt"}"""),
        )

        // Cleared so the next check sees only read_file's range.
        shown.clear()
        assertEquals("README.md: lines 2–2 of 3; offset=3 for the rest.\n2\tline2",
            tools.getValue("read_file").exec("""{"path":"./README.md","offset":2,"limit":1}"""))
        // 25 is the whole README's length, 12+1+5+1+5+1, though one line was shown.
        assertEquals(listOf("README.md:25"), reads)
        assertEquals(listOf("README.md:2-2"), shown)
    }

    @Test
    fun `a bad regex, a missing file and a path outside the saved root are refused`() = runTest {
        val tools = folder()
        val regex = assertThrows<SavedResultNotFoundException> { tools.getValue("grep").exec("""{"pattern":"a("}""") }
        assertEquals("a( is not a regular expression: Unclosed group.", regex.message)
        assertThrows<SavedResultNotFoundException> { tools.getValue("read_file").exec("""{"path":"nope.txt"}""") }
        // A glob call without a pattern is refused.
        assertThrows<SavedResultNotFoundException> { tools.getValue("glob").exec("""{"offset":1}""") }

        val saved = SavedResultReader(dir.resolve("saved")).readSavedToolSpec()
        // An absolute path outside the root, one escaping it through "..", and the root itself are
        // each refused.
        for (path in listOf(dir.resolve("README.md"), dir.resolve("saved/../README.md"), dir.resolve("saved"))) {
            assertThrows<SavedResultNotFoundException> { saved.exec("""{"path":"$path"}""") }
        }
        assertThrows<IllegalArgumentException> { SavedResultReader(dir.resolve("saved")).saveResult("../x", "x") }
    }

    @Test
    fun `a saved result is read back a page at a time`() = runTest {
        val reader = SavedResultReader(dir.resolve("saved"))
        val path = reader.saveResult("r.txt", (1..1000).joinToString("\n") { "line$it" })
        val tool = reader.readSavedToolSpec()
        assertEquals("Lines 2–4 of 1000 of $path; truncated: true (read_saved offset=5 for the rest).\nline2\nline3\nline4",
            tool.exec("""{"path":"$path","offset":2,"limit":3}"""))
        // An offset past the end shows only the last line.
        assertEquals("Lines 1000–1000 of 1000 of $path; truncated: false.\nline1000", tool.exec("""{"path":"$path","offset":5000}"""))
        // One header line plus 800 lines: a limit above 800 is held to 800.
        assertEquals(801, tool.exec("""{"path":"$path","limit":5000}""").lines().size)
    }

    @Test
    fun `pages stop before their character limit but always carry one item`() = runTest {
        val tools = folder(pageChars = 12)
        val glob = tools.getValue("glob")
        // README.md uses 9 of the 12 characters, so no second name fits.
        assertEquals("5 files match *; showing 1–1, offset=1 for the next page.\nREADME.md", glob.exec("""{"pattern":"*"}"""))
        assertEquals("5 files match *; showing 4–4, offset=4 for the next page.\nsrc/Main.kt", glob.exec("""{"pattern":"*","offset":3}"""))
        assertEquals("5 files match *; showing 5–5.\nsrc/util/Text.kt", glob.exec("""{"pattern":"*","offset":4}"""))
        // The line "1\tHello readme" exceeds 12 characters yet is shown, since a page always
        // carries one item.
        assertEquals("README.md: lines 1–1 of 3; offset=2 for the rest.\n1\tHello readme", tools.getValue("read_file").exec("""{"path":"README.md"}"""))
        assertEquals("README.md: lines 3–3 of 3.\n3\tline3", tools.getValue("read_file").exec("""{"path":"README.md","offset":9}"""))
    }
}
