/*
 * Runs a block with a MarkerContext present in its coroutine context.
 */
package app.agent

import kotlinx.coroutines.withContext

internal suspend fun <T> runInMarkerContext(block: suspend () -> T): T =
    withContext(MarkerContext()) { block() }
