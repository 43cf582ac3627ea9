package app.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine-context marker: code running inside [runInBatch]. */
class BatchElement : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so context[BatchElement] finds it.
     */
    companion object Key : CoroutineContext.Key<BatchElement>
}
