/*
 * Lookup goes through the companion Key, so context[InteractiveElement] finds any instance
 * present.
 */
package app.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine-context marker for interactive work. */
internal class InteractiveElement : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<InteractiveElement>
}
