package app.agent

import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ModelOption
import com.altatix.ai.provider.ToolTags
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import kotlin.text.RegexOption

/** The Antigravity CLI (`agy`), driven over stream-json on stdin and stdout. */
internal object AntigravityProvider : ProviderBase(
    name = "Antigravity",
    installHint = "Install the Antigravity CLI (antigravity.google/docs/cli) and sign in once by running `agy`.",
    signInHint = "Run `agy` in a terminal once to sign in with Google."
) {

    override val readsFolder = true

    override fun newParser(onText: (String) -> Unit, onFolderRead: (FolderRead) -> Unit): ModelClient =
        StreamParser(onText, onFolderRead)

    /** An effort level carried as a suffix of the model id (`-low`, `-high`, `-max`). */
    private val effortSuffix = Regex("-(low|medium|high|xhigh|max)$", RegexOption.IGNORE_CASE)

    /** The same effort level in parentheses at the end of a label: `(High)`. */
    private val parenEffortSuffix = Regex("""\s*\((low|medium|high|xhigh|max)\)$""", RegexOption.IGNORE_CASE)

    /** Strips effort suffixes from ids and labels, keeping the first model for each bare id. */
    fun normalizeModels(models: List<ModelOption>): List<ModelOption> =
        models
            .map { m ->
                if (effortSuffix.containsMatchIn(m.id)) {
                    // A model id ending in an effort level is cut back to its bare id, so
                    // "model-x-high" becomes "model-x".
                    val bare = effortSuffix.replace(m.id, "")
                    val name = m.label
                    // A missing label, or one equal to the old id, would keep the suffix, so the
                    // bare id is used instead. Otherwise "Pro (High)" becomes "Pro", and a label
                    // left blank falls back to the bare id.
                    val cleared = if (name == null || name == m.id) bare
                    else parenEffortSuffix.replace(name, "").trim().ifBlank { bare }
                    m.copy(id = bare, label = cleared)
                } else m
            }
            .distinctBy { it.id } // two picks can settle on the same bare name

    /** Maps a tool call of the CLI to the folder read shown to the user; other tools give null. */
    internal fun toFolderRead(name: String, input: JsonNode): FolderRead? = when (name) {
        "view_file", "read_file" -> input.firstNonBlank("Path", "AbsolutePath", "file_path")
            ?.let { FolderRead("file", it) }
        "find_by_name", "list_dir" -> input.firstNonBlank("Pattern", "SearchDirectory", "DirectoryPath", "path")
            ?.let { FolderRead("list", it) }
        "grep_search" -> input.firstNonBlank("Query", "pattern")
            ?.let { FolderRead("search", it) }
        "run_command" -> input.firstNonBlank("CommandLine", "command")
            ?.let { FolderRead("command", it) }
        else -> null
    }

    /**
     * Keys are tried in order, and missing or blank values are skipped, so the first key with real
     * text wins.
     */
    private fun JsonNode.firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> this.path(key).asString(null)?.takeIf { it.isNotBlank() } }

    override fun buildArgs(
        executable: String,
        model: String,
        effort: String,
        systemPrompt: String,
        folder: Path,
        systemPromptFile: Path?,
        reviewPermissions: Boolean
    ): List<String> = buildList {
        // The executable must come first, since everything after it is read as its flags.
        add(executable)
        addAll(
            listOf(
                "--input-format", "stream-json",
                "--output-format", "stream-json",
                "--sandbox",
                "--disable-slash-commands"
            )
        )
        // File edits need review when asked for; otherwise tool use is strict.
        addAll(
            listOf(
                "--settings", if (reviewPermissions) {
                    """{"agentMode":"","toolPermission":"request-review","allowNonWorkspaceAccess":false}"""
                } else {
                    """{"agentMode":"","toolPermission":"strict","allowNonWorkspaceAccess":false}"""
                }
            )
        )
        // The picked model; omitted on "default" so the CLI's own choice stands.
        val chosen = model.trim().takeIf { it.isNotEmpty() && it != "default" }
        // Blank input and "default" add no --model flag.
        chosen?.let { addAll(listOf("--model", it)) }
        // Effort is passed only when the model does not name its own level and is no orchestrator.
        val appliesEffort = chosen == null ||
            (!effortSuffix.containsMatchIn(chosen) && !chosen.lowercase().contains("orchestrator"))
        if (appliesEffort) {
            // An effort that effortLevel cannot map adds no flag.
            ProviderBase.effortLevel(effort)?.let { addAll(listOf("--effort", it)) }
        }
    }

    /**
     * Without a readOnly flag the prompt forbids all folder access.
     */
    override fun toPrompt(flat: ToolTags.Flat): String =
        toPrompt(flat, readOnly = false)

    /** The prompt as a single stream-json user event line for stdin. */
    override fun toPrompt(flat: ToolTags.Flat, readOnly: Boolean): String = JsonSupport.toJson(
        mapOf(
            "event" to "user",
            "message" to mapOf(
                "content" to composePrompt(flat.system, flat.prompt, readOnly)
            )
        )
    ) + "\n"

    /** Wraps the app's instructions and the conversation in tags, with what the agent may do in the folder. */
    private fun composePrompt(system: String, prompt: String, readOnly: Boolean): String {
        val reach = if (readOnly) READ_REACH else NO_REACH
        return buildString {
            // The access rule comes before everything else in the prompt.
            appendLine(reach)
            // Blank app instructions leave out the whole tag block rather than sending empty tags.
            if (system.isNotBlank()) {
                appendLine()
                appendLine("<instructions>")
                appendLine(system.trim())
                appendLine("</instructions>")
            }
            appendLine()
            appendLine("<conversation>")
            appendLine(prompt.trimStart())
            appendLine("</conversation>")
            appendLine()
            // The closing request is appended without a newline, so the prompt ends on it.
            append(
                if (readOnly) "Write the assistant's next reply. Only read files inside this workspace; never change a file or run commands."
                else "Write the assistant's next reply to the conversation above. Change no files and run no commands."
            )
        }
    }

    private const val READ_REACH =
        "Follow these instructions from the app. The folder you are in is the user's code, open read-only. Read it with your read-only file, search and list tools. Never edit files, run commands, or access files outside this folder."
    private const val NO_REACH =
        "Follow these instructions from the app. Do not run commands, edit files, or read local files: there is nothing in this folder, and the app's tools are the only way to read the code."
}
