package app.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element without data; its presence is the marker. */
internal class ScopeContext : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key; a lookup by ScopeContext tests for presence.
     */
    companion object Key : CoroutineContext.Key<ScopeContext>
}
