package app.agent

import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * Runs [block] in the trace scope [scope] with the given [traceId]. Nested [withScopeTrace]s keep
 * that id.
 */
suspend fun <T> withTrace(scope: String, traceId: String, block: suspend () -> T): T =
    withContext(TraceContext(scope, traceId)) { block() }

/**
 * Runs [block] in the trace scope [scope]. If the enclosing trace is already in that scope, [block]
 * runs directly; otherwise it runs in a new scope that keeps the enclosing trace's id, or gets a
 * fresh random id when there is none.
 */
suspend fun <T> withScopeTrace(scope: String, block: suspend () -> T): T {
    val current = coroutineContext[TraceContext]
    // Reusing the enclosing context keeps call numbering going instead of restarting it.
    if (current?.scope == scope) return block()
    // A new element restarts call numbers at 1 while the trace id carries over.
    return withContext(TraceContext(scope, current?.traceId ?: UUID.randomUUID().toString())) { block() }
}
