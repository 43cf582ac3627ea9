package app.agent

import com.altatix.ai.provider.acp.AcpAgentSpec

/**
 * Wire-up table for ACP-based local CLI agents, keyed by chat provider name.
 *
 * Each entry describes how one CLI is installed, signed in and launched over ACP.
 */
object AcpAgentRegistry {
    /**
     * acpProvider is null only here; every other entry names one. chatProvider is the key under
     * which each entry appears in byChatProvider.
     */
    val antigravity = AcpAgentSpec(
        chatProvider = "antigravity",
        acpProvider = null,
        displayName = "Antigravity",
        baseCommand = "agy",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        loginHint = "antigravity.google/docs/cli",
        installHint = "Install the Antigravity CLI and run `agy` once to sign in with Google.",
        installCommand = "curl -fsSL https://antigravity.google/cli/install.sh | bash",
        signInCommand = "agy",
        resumeFlag = "--conversation",
        keychainApp = "Google",
        resumable = true,
    )

    val cursor = AcpAgentSpec(
        chatProvider = "cursor",
        acpProvider = "cursor-cli",
        displayName = "Cursor",
        baseCommand = "cursor-agent",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        loginHint = "cursor.com/cli",
        installHint = "Install the Cursor CLI and run `cursor-agent login` once.",
        installCommand = "curl https://cursor.com/install -fsS | bash",
        signInCommand = "cursor-agent login",
        resumeFlag = "--resume",
        keychainApp = "Cursor",
        resumable = true,
    )

    /**
     * resumable is false here although resumeFlag is still filled in. The two fields are set
     * independently, as they also are for Goose and Pi.
     */
    val opencode = AcpAgentSpec(
        chatProvider = "opencode",
        acpProvider = "opencode-cli",
        displayName = "OpenCode",
        baseCommand = "opencode",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        loginHint = "opencode.ai",
        installHint = "Install OpenCode and run `opencode auth login` once.",
        installCommand = "npm install -g opencode-ai",
        signInCommand = "opencode auth login",
        resumeFlag = "--session",
        keychainApp = "the provider OpenCode is set up with",
        resumable = false,
    )

    /**
     * Copilot and Qwen enter ACP through a `--acp` flag rather than an `acp` subcommand. They also
     * give no modelsArgs.
     */
    val copilot = AcpAgentSpec(
        chatProvider = "copilot",
        acpProvider = "copilot-cli",
        displayName = "GitHub Copilot",
        baseCommand = "copilot",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        loginHint = "github.com/features/copilot/cli",
        installHint = "Install the Copilot CLI and run `copilot` once, then `/login`.",
        installCommand = "npm install -g @github/copilot",
        signInCommand = "copilot",
        resumeFlag = "--resume",
        keychainApp = "GitHub",
        resumable = true,
    )

    val qwen = AcpAgentSpec(
        chatProvider = "qwen",
        acpProvider = "qwen-cli",
        displayName = "Qwen Code",
        baseCommand = "qwen",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        loginHint = "qwenlm.github.io/qwen-code-docs",
        installHint = "Install Qwen Code and run `qwen` once to sign in.",
        installCommand = "npm install -g @qwen-code/qwen-code",
        signInCommand = "qwen",
        resumeFlag = "--resume",
        keychainApp = "Qwen",
        resumable = true,
    )

    // Goose resumes a session by exact id (`session --resume --session-id <id>`).
    val goose = AcpAgentSpec(
        chatProvider = "goose",
        acpProvider = "goose-cli",
        displayName = "Goose",
        baseCommand = "goose",
        acpArgs = listOf("acp"),
        modelsArgs = null,
        loginHint = "block.github.io/goose",
        installHint = "Install Goose and run `goose configure` once to pick its model provider.",
        installCommand = "brew install block-goose-cli",
        signInCommand = "goose configure",
        resumeFlag = "session --resume --session-id",
        keychainApp = "the provider Goose is set up with",
        resumable = false,
    )

    /**
     * Grok's ACP mode takes two arguments, `agent stdio`, rather than a single `acp`. Its
     * resumeFlag follows the same `--resume` form as Cursor, Copilot and Qwen.
     */
    val grok = AcpAgentSpec(
        chatProvider = "grok",
        acpProvider = "grok-cli",
        displayName = "Grok",
        baseCommand = "grok",
        acpArgs = listOf("agent", "stdio"),
        modelsArgs = listOf("models"),
        loginHint = "x.ai/cli",
        installHint = "Install Grok Build and run `grok` once to sign in with grok.com.",
        installCommand = "curl -fsSL https://x.ai/cli/install.sh | bash",
        signInCommand = "grok",
        resumeFlag = "--resume",
        keychainApp = "xAI",
        resumable = true,
    )

    // Pi is launched through its `pi-acp` adapter.
    val pi = AcpAgentSpec(
        chatProvider = "pi",
        acpProvider = "pi-cli",
        displayName = "Pi",
        baseCommand = "pi-acp",
        acpArgs = emptyList(),
        modelsArgs = null,
        loginHint = "github.com/earendil-works/pi",
        installHint = "Install Pi and its ACP adapter, then run `pi` once and `/login` to pick its model provider.",
        installCommand = "npm install -g @earendil-works/pi-coding-agent pi-acp",
        signInCommand = "pi",
        resumeFlag = "--session",
        keychainApp = "the provider Pi is set up with",
        resumable = false,
        commandOverrideEnv = "pi",
    )

    /** All curated agents; add a row here to wire up another CLI. */
    private val allSpecs = listOf(antigravity, cursor, opencode, copilot, qwen, goose, grok, pi)

    /**
     * Specs with a null chatProvider are left out. If two specs share a name, toMap keeps the
     * later one in allSpecs order. A spec that is declared but not listed in allSpecs never
     * appears here.
     */
    val byChatProvider: Map<String, AcpAgentSpec> =
        allSpecs.mapNotNull { spec -> spec.chatProvider?.let { it to spec } }.toMap()
}
