package app.agent

import com.altatix.ai.ModelUse
import com.altatix.ai.agent.ToolRead

/**
 * Runs a [ToolBatch] against a model and returns the model's final answer text. Text goes to
 * [onText], settled tool reads to [onRead], token usage to [onUsage], status lines to [onStatus],
 * and [onDone] marks the end.
 */
interface ToolRunner {
    /** Whether the runner streams its answer. */
    val isStreaming: Boolean get() = false

    /**
     * Only onText must be supplied; the other callbacks default to no-ops, so their reads, usage,
     * status and completion go unobserved.
     */
    suspend fun run(
        batch: ToolBatch,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit = {},
        onUsage: (ModelUse) -> Unit = {},
        onStatus: (String) -> Unit = {},
        onDone: () -> Unit = {},
    ): String
}
