@file:JvmName("SuspendRunner")

package app.agent

import kotlinx.coroutines.withContext

/** Runs [block] in a fresh [ScopeContext] coroutine context and returns its result. */
suspend fun <T> runInContext(block: suspend () -> T): T = withContext(ScopeContext()) {
    // Each call adds a new ScopeContext to the caller's context. withContext returns only after
    // block completes and rethrows its exception.
    block()
}
