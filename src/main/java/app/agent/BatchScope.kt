package app.agent

import kotlinx.coroutines.withContext

/**
 * Runs [block] as background work, marked with a [BatchElement] so CLI calls made
 * inside it queue at batch priority.
 */
suspend fun <T> runInBatch(block: suspend () -> T): T =
    withContext(BatchElement()) { block() }
