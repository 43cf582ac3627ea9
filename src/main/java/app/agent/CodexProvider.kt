package app.agent

import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ToolTags
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * The Codex CLI, driven with `exec --json`: the prompt comes on stdin, the system prompt from a
 * file, and the output is JSON events (thread, turn and item events).
 */
internal object CodexProvider : ProviderBase(
    name = "Codex",
    installHint = "Install the Codex CLI (developers.openai.com/codex) and sign in once by running `codex`.",
    signInHint = "Run `codex login` in a terminal once and sign in.",
) {
    override val readsFolder = true

    /** Codex takes its system prompt from a file. */
    override val takesSystemPromptFile = true

    override fun buildArgs(binary: String, model: String, reasoning: String, systemPrompt: String, workDir: Path, systemPromptFile: Path?, allowTools: Boolean): List<String> = buildList {
        // Read-only in every case: a granted folder is read, never changed.
        addAll(listOf(binary, "exec", "--json", "--skip-git-repo-check", "--sandbox", "read-only"))
        if (model.isNotBlank() && model != "default") {
            addAll(listOf("-m", model))
        }
        ProviderBase.effortLevel(reasoning)?.let { addAll(listOf("-c", "model_reasoning_effort=$it")) }
        // The value is read as TOML, so the path goes in as a quoted string.
        systemPromptFile?.let { addAll(listOf("-c", "experimental_instructions_file=" + JsonSupport.toJson(it.toString()))) }
        // A last argument of "-" makes Codex read the prompt from stdin.
        add("-")
    }

    override fun toPrompt(conversation: ToolTags.Flat) = conversation.prompt

    override fun newParser(onDelta: (String) -> Unit, onFolderRead: (FolderRead) -> Unit) =
        CodexParser(onDelta, onFolderRead)

    /** The system prompt file: what the model may do in the folder, then the app's instructions. */
    override fun formatInput(text: String, folderGranted: Boolean): String = buildString {
        appendLine(if (folderGranted) READ_REACH else NO_REACH)
        if (text.isNotBlank()) {
            appendLine()
            append(text.trim())
        }
    }

    /**
     * The login check: null when Codex has a sign-in (its auth file, or a key in the environment),
     * otherwise the message to report.
     */
    override fun signInProblem(env: Map<String, String>): String? {
        if (listOf("CODEX_API_KEY", "OPENAI_API_KEY").any { !env[it].isNullOrBlank() }) return null
        val home = env["CODEX_HOME"]?.let { Path.of(it) }
            ?: Path.of(env["HOME"] ?: System.getProperty("user.home"), ".codex")
        return if (Files.exists(home.resolve("auth.json"))) null else "$name is not signed in. Run `codex login` in a terminal once and sign in."
    }

    /** Parses the JSON events of `codex exec --json`. */
    internal class CodexParser(
        private val onDelta: (String) -> Unit,
        private val onFolderRead: (FolderRead) -> Unit,
    ) : ModelClient(onDelta) {
        /** Agent messages since the last command. */
        private val messageText = StringBuilder()
        /** The agent message being streamed, and how much of its text was handed on. */
        private var messageId: String? = null
        private var shown = 0

        override fun handleEvent(event: JsonNode) {
            when (event.path("type").asString("")) {
                "item.started", "item.updated", "item.completed" -> {
                    val item = event.path("item")
                    when (item.path("type").asString("")) {
                        "agent_message" -> {
                            // Each event carries the message's text so far; only the new part is handed on.
                            val id = item.path("id").asString("")
                            val text = item.path("text").asString("")
                            if (id != messageId) {
                                messageId = id
                                shown = 0
                                if (messageText.isNotEmpty() && text.isNotEmpty()) append("\n\n")
                            }
                            if (text.length > shown) {
                                append(text.substring(shown))
                                shown = text.length
                            }
                        }
                        "command_execution" -> if (event.path("type").asString("") == "item.started") {
                            // Text spoken before a command is reported as its own entry.
                            onFolderRead(FolderRead("said", messageText.toString().trim()))
                            messageText.setLength(0)
                            messageId = null
                            item.path("command").asString(null)?.let { onFolderRead(FolderRead("command", it)) }
                        }
                    }
                }
                "turn.completed" -> {
                    streamed = true
                    // An error that the turn recovered from is no failure.
                    failure = null
                    val usage = event.path("usage")
                    // Codex counts cached input inside input_tokens.
                    inputTokens = usage.path("input_tokens").asLong(0)
                    cachedTokens = usage.path("cached_input_tokens").asLong(0)
                    outputTokens = usage.path("output_tokens").asLong(0)
                }
                "turn.failed" ->
                    failure = event.path("error").path("message").asString(null)?.takeIf { it.isNotBlank() } ?: "turn failed"
                "error" -> if (!streamed) {
                    failure = event.path("message").asString(null)?.takeIf { it.isNotBlank() } ?: "error"
                }
            }
        }

        private fun append(piece: String) {
            messageText.append(piece)
            onDelta(piece)
        }

        /** The agent messages after the last command, or null when neither they nor a finished turn came. */
        override fun readText(): String? = messageText.toString().takeIf { streamed || it.isNotEmpty() }
    }

    private const val READ_REACH =
        "The folder you are in is the user's code, open read-only. Read it with your own tools; never change a file or run the project's code."
    private const val NO_REACH =
        "Do not run commands or read local files: there is nothing in this folder, and the app's tools are the only way to read the code."
}
