/*
 * Resolves a program name to an executable file. A name containing a separator is treated as a
 * path, with ~ expanded to the home directory. Any other name is searched for in each PATH
 * directory and then in a fixed list of install directories. The first regular, executable file
 * found is returned.
 */
package app.agent

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Locates an executable by explicit path, or by searching PATH and common install directories. */
object ExecutableFinder {
    fun findExecutable(name: String, env: Map<String, String> = System.getenv()): Path? {
        if (name.isBlank()) return null
        val home = env["HOME"] ?: System.getProperty("user.home")
        // A separator means an explicit path, so no directory search happens.
        if ('/' in name || File.separatorChar in name) {
            val path = runCatching {
                when {
                    // For example, "~/bin/x" becomes home + "/bin/x".
                    name == "~" || name.startsWith("~/") -> Path.of(home + name.substring(1))
                    else -> Path.of(name)
                }
            }.getOrNull() ?: return null
            return path.takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }
        }

        val isWindows = System.getProperty("os.name").lowercase().startsWith("windows")
        // On Windows, each directory is checked for tool.exe, then tool.cmd, then plain tool.
        val names = if (isWindows) listOf("$name.exe", "$name.cmd", name) else listOf(name)
        val pathDirs = (env["PATH"] ?: "")
            .split(File.pathSeparator)
            .filter { it.isNotBlank() }
        val well = listOfNotNull(
            home?.let { "$it/.local/bin" },
            "/opt/homebrew/bin",
            "/usr/local/bin",
            home?.let { "$it/.npm-global/bin" },
            home?.let { "$it/.claude/local" },
            home?.let { "$it/.bun/bin" },
            home?.let { "$it/.volta/bin" },
        )
        // PATH entries come before the built-in directories, so they take precedence. The lazy
        // sequence stops at the first match.
        return (pathDirs + well).asSequence()
            .flatMap { dir -> names.asSequence().mapNotNull { resolvePath(dir, it) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    private fun resolvePath(dir: String, name: String): Path? {
        // A malformed directory entry gives null and is skipped instead of ending the search.
        return runCatching { Path.of(dir, name) }.getOrNull()
    }
}
