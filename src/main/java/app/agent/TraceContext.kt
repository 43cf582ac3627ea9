package app.agent

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine context element that carries a trace [scope], the trace's id and a counter for the
 * calls made in that scope.
 */
class TraceContext(val scope: String, val traceId: String?) : AbstractCoroutineContextElement(Key) {
    /**
     * Starts at zero, so the first call in a scope is 1; atomic because every coroutine in the
     * scope shares it.
     */
    private val counter = AtomicInteger()

    /** The next `call` number in this scope. */
    fun nextSequence(): Int = counter.incrementAndGet()

    /**
     * Being the key lets `coroutineContext[TraceContext]` find this element.
     */
    companion object Key : CoroutineContext.Key<TraceContext>
}
