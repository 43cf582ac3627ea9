package app.agent

import com.altatix.ai.provider.acp.AcpAgentSpec

/**
 * Wire-up table for ACP-based local CLI agents, keyed by chat provider name.
 *
 * Each entry describes how one CLI is installed, signed in and launched over ACP.
 */
object AcpAgentRegistry {
    /**
     * chatProvider is null only here; every other entry names one. It is the key under
     * which each entry appears in byChatProvider.
     */
    val antigravity = AcpAgentSpec(
        id = "antigravity",
        chatProvider = null,
        label = "Antigravity",
        command = "agy",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        site = "antigravity.google/docs/cli",
        install = "Install the Antigravity CLI and run `agy` once to sign in with Google.",
        installCommand = "curl -fsSL https://antigravity.google/cli/install.sh | bash",
        signInCommand = "agy",
        resumeArgs = "--conversation",
        sendsTo = "Google",
        subscription = true,
    )

    val cursor = AcpAgentSpec(
        id = "cursor",
        chatProvider = "cursor-cli",
        label = "Cursor",
        command = "cursor-agent",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        site = "cursor.com/cli",
        install = "Install the Cursor CLI and run `cursor-agent login` once.",
        installCommand = "curl https://cursor.com/install -fsS | bash",
        signInCommand = "cursor-agent login",
        resumeArgs = "--resume",
        sendsTo = "Cursor",
        subscription = true,
    )

    /**
     * subscription is false here although resumeArgs is still filled in. The two fields are set
     * independently, as they also are for Goose and Pi.
     */
    val opencode = AcpAgentSpec(
        id = "opencode",
        chatProvider = "opencode-cli",
        label = "OpenCode",
        command = "opencode",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        site = "opencode.ai",
        install = "Install OpenCode and run `opencode auth login` once.",
        installCommand = "npm install -g opencode-ai",
        signInCommand = "opencode auth login",
        resumeArgs = "--session",
        sendsTo = "the provider OpenCode is set up with",
        subscription = false,
    )

    /**
     * Copilot and Qwen enter ACP through a `--acp` flag rather than an `acp` subcommand. They also
     * give no modelsArgs.
     */
    val copilot = AcpAgentSpec(
        id = "copilot",
        chatProvider = "copilot-cli",
        label = "GitHub Copilot",
        command = "copilot",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        site = "github.com/features/copilot/cli",
        install = "Install the Copilot CLI and run `copilot` once, then `/login`.",
        installCommand = "npm install -g @github/copilot",
        signInCommand = "copilot",
        resumeArgs = "--resume",
        sendsTo = "GitHub",
        subscription = true,
    )

    val qwen = AcpAgentSpec(
        id = "qwen",
        chatProvider = "qwen-cli",
        label = "Qwen Code",
        command = "qwen",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        site = "qwenlm.github.io/qwen-code-docs",
        install = "Install Qwen Code and run `qwen` once to sign in.",
        installCommand = "npm install -g @qwen-code/qwen-code",
        signInCommand = "qwen",
        resumeArgs = "--resume",
        sendsTo = "Qwen",
        subscription = true,
    )

    // Goose resumes a session by exact id (`session --resume --session-id <id>`).
    val goose = AcpAgentSpec(
        id = "goose",
        chatProvider = "goose-cli",
        label = "Goose",
        command = "goose",
        acpArgs = listOf("acp"),
        modelsArgs = null,
        site = "block.github.io/goose",
        install = "Install Goose and run `goose configure` once to pick its model provider.",
        installCommand = "brew install block-goose-cli",
        signInCommand = "goose configure",
        resumeArgs = "session --resume --session-id",
        sendsTo = "the provider Goose is set up with",
        subscription = false,
    )

    /**
     * Grok's ACP mode takes two arguments, `agent stdio`, rather than a single `acp`. Its
     * resumeArgs follows the same `--resume` form as Cursor, Copilot and Qwen.
     */
    val grok = AcpAgentSpec(
        id = "grok",
        chatProvider = "grok-cli",
        label = "Grok",
        command = "grok",
        acpArgs = listOf("agent", "stdio"),
        modelsArgs = listOf("models"),
        site = "x.ai/cli",
        install = "Install Grok Build and run `grok` once to sign in with grok.com.",
        installCommand = "curl -fsSL https://x.ai/cli/install.sh | bash",
        signInCommand = "grok",
        resumeArgs = "--resume",
        sendsTo = "xAI",
        subscription = true,
    )

    // Pi is launched through its `pi-acp` adapter.
    val pi = AcpAgentSpec(
        id = "pi",
        chatProvider = "pi-cli",
        label = "Pi",
        command = "pi-acp",
        acpArgs = emptyList(),
        modelsArgs = null,
        site = "github.com/earendil-works/pi",
        install = "Install Pi and its ACP adapter, then run `pi` once and `/login` to pick its model provider.",
        installCommand = "npm install -g @earendil-works/pi-coding-agent pi-acp",
        signInCommand = "pi",
        resumeArgs = "--session",
        sendsTo = "the provider Pi is set up with",
        subscription = false,
        resumeCommand = "pi",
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
