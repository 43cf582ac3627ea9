package app.agent

import com.altatix.ai.AiSettings
import java.nio.file.Files
import java.nio.file.Path

/** Decides whether a CLI may work in a folder, where it also loads the folder's own rules files. */
internal object AgentInstructionLoader {
    /** The rules files a CLI reads by itself from the folder it runs in. */
    private val RULES_FILES = listOf("AGENTS.md", "CLAUDE.md", "GEMINI.md")

    /**
     * Whether the CLI may read [folder]: only when the settings let it read folders, and, when the
     * repository's rules are not to be read, only when the folder holds none of its rules files.
     * Checks the file system, so it blocks.
     */
    fun shouldRead(settings: AiSettings, folder: Path): Boolean =
        settings.readsFolder &&
            (settings.readRepoRules || RULES_FILES.none { Files.exists(folder.resolve(it)) })
}
