package app.agent

import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ToolTags
import java.nio.file.Path
import java.time.Duration

/**
 * Everything a provider needs from the spawned CLI: argv, prompt wrapping, output parser, timeout
 * scaling, and how to phrase an error with the right install/sign-in hint.
 */
internal abstract class ProviderBase(
    val name: String,
    val installHint: String,
    private val signInHint: String,
) {
    /** Whether this provider lets the CLI read the working folder. */
    open val readsFolder: Boolean = false

    /** Whether the provider takes its system prompt from a file. */
    open val takesSystemPromptFile: Boolean = false

    /** Adds 30 seconds to the base timeout. */
    open fun extendTimeout(base: Duration): Duration = base.plusSeconds(30)

    abstract fun buildArgs(binary: String, model: String, reasoning: String, systemPrompt: String, workDir: Path, systemPromptFile: Path?, allowTools: Boolean): List<String>

    /** The prompt as sent to the process. */
    abstract fun toPrompt(conversation: ToolTags.Flat): String

    /** Variant with a mode flag; by default the flag is ignored. */
    open fun toPrompt(conversation: ToolTags.Flat, allowTools: Boolean): String = toPrompt(conversation)

    /** Builds the stream parser: [onDelta] receives text chunks, [onFolderRead] receives folder reads. */
    abstract fun newParser(onDelta: (String) -> Unit, onFolderRead: (FolderRead) -> Unit): ModelClient

    /** Formats the system prompt file's text; unchanged by default. */
    open fun formatInput(text: String, folderGranted: Boolean): String = text

    /** Human-facing failure text, worded with this provider's own CLI in mind. */
    internal fun toError(failure: Throwable): AiException =
        ProviderErrorMapper.toProviderError(name, signInHint, failure)

    /** Extra environment variables for the process; none by default. */
    open fun extraEnv(systemPromptFile: Path?): Map<String, String> = emptyMap()

    /** The sign-in check on the environment: the message to report, or null when signed in; no check by default. */
    open fun signInProblem(env: Map<String, String>): String? = null

    companion object {
        /** The provider for a configured id; Claude Code unless another CLI is named. */
        fun forId(id: String): ProviderBase = when (id) {
            "codex-cli" -> CodexProvider
            "antigravity-cli" -> AntigravityProvider
            else -> ClaudeCodeProvider
        }

        /** Maps a reasoning level to a CLI effort value; "minimal" falls back to "low". */
        fun effortLevel(level: String): String? = when (level) {
            "medium" -> "medium"
            "low", "minimal" -> "low"
            "high" -> "high"
            else -> null
        }
    }
}
