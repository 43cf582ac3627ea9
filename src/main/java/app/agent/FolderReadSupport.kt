/*
 * Puts folder-read state into the coroutine context and decides from it whether a model may read
 * that folder. withFolderContext wraps a block in a FolderReadContext, and runInteractive wraps
 * one in an InteractiveElement, which makes isFolderReadAllowed answer false even when a folder is
 * set. buildFolderInstructions writes the prompt section about reading the folder and names the
 * tools that are not available.
 */
package app.agent

import com.altatix.ai.FolderRead
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal suspend fun <T> withFolderContext(
    path: Path,
    callback: (FolderRead) -> Unit,
    block: suspend () -> T,
): T = withContext(FolderReadContext(path, callback)) { block() }

/**
 * A null path runs the block in the current context unchanged, so the callback is not stored.
 */
internal suspend fun <T> withOptionalFolderContext(
    path: Path?,
    callback: (FolderRead) -> Unit = {},
    block: suspend () -> T,
): T = if (path == null) block() else withFolderContext(path, callback, block)

/** Whether the model may read the folder of the surrounding [FolderReadContext]; never inside an [InteractiveElement]. */
internal suspend fun isFolderReadAllowed(chat: ChatModel): Boolean {
    val context = coroutineContext[FolderReadContext] ?: return false
    // Inside runInteractive, reading stays off even when a folder context is present.
    if (coroutineContext[InteractiveElement] != null) return false
    val settings = chat.settings
    return when {
        // The loader decides only for the antigravity-cli provider with readsFolder on, checking
        // against the context path. It runs on the IO dispatcher and can be interrupted on
        // cancellation; other providers just take readsFolder.
        settings.readsFolder && settings.provider == "antigravity-cli" ->
            runInterruptible(Dispatchers.IO) { AgentInstructionLoader.shouldRead(settings, context.path) }
        else -> settings.readsFolder
    }
}

internal suspend fun <T> runInteractive(block: suspend () -> T): T =
    withContext(InteractiveElement()) { block() }

internal fun buildFolderInstructions(missingTools: Collection<String>): String {
    // No missing tools give an empty section.
    if (missingTools.isEmpty()) return ""
    // One missing tool, say grep, gives "`grep` is" and "name it"; two give "`grep`, `glob` are"
    // and "name them". trimIndent strips the shared leading indentation.
    return """
      # Reading the folder
      - The folder is open to you, read-only, and you read it yourself with your own tools: search, list and read its
        files, and run `git` to read its history, as you would working on a codebase. ${missingTools.joinToString { "`$it`" }}
        ${if (missingTools.size == 1) "is" else "are"} not among your tools here: where these instructions name ${if (missingTools.size == 1) "it" else "them"}, use your own instead.
      - Never change a file, and never run the project's code, its tests, a build or an install.
      - Read what the task needs, several things at once when you can foresee them, and stop when you have it.
      """.trimIndent()
}
