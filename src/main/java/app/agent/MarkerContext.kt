package app.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element without data; its presence is the marker. */
internal class MarkerContext : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key; a lookup by MarkerContext tests for presence.
     */
    companion object Key : CoroutineContext.Key<MarkerContext>
}
