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
    val description: String,
    private val hint: String,
) {
    /** Whether this provider lets the CLI read the working folder. */
    open val readsFolder: Boolean = false

    /** Whether the provider takes its system prompt from a file. */
    open val isAvailable: Boolean = false

    /** Adds 30 seconds to the base timeout. */
    open fun extendTimeout(base: Duration): Duration = base.plusSeconds(30)

    abstract fun buildArgs(binary: String, model: String, reasoning: String, systemPrompt: String, workDir: Path, scratchDir: Path?, allowTools: Boolean): List<String>

    /** The prompt as sent to the process. */
    abstract fun toPrompt(conversation: ToolTags.Flat): String

    /** Variant with a mode flag; by default the flag is ignored. */
    open fun toPrompt(conversation: ToolTags.Flat, allowTools: Boolean): String = toPrompt(conversation)

    /** Builds the stream parser: [onDelta] receives text chunks, [onStatus] receives folder reads. */
    abstract fun newParser(onDelta: (String) -> Unit, onStatus: (FolderRead) -> Unit): ModelClient

    /** Formats the outgoing text; unchanged by default. */
    open fun formatInput(text: String, plainText: Boolean): String = text

    /** Human-facing failure text, worded with this provider's own CLI in mind. */
    internal fun toError(failure: Throwable): AiException =
        ProviderErrorMapper.toProviderError(name, hint, failure)

    /** Extra environment variables for the process; none by default. */
    open fun extraEnv(workDir: Path?): Map<String, String> = emptyMap()

    /** Session id from a decoded event; none by default. */
    open fun sessionIdFrom(json: Map<String, String>): String? = null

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
