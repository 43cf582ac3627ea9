/*
 * Coroutine context element whose presence lets ChatCallRunner retry after streamed text, invoking
 * its callback first.
 */
package app.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RetryNotifier(val callback: () -> Unit) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<RetryNotifier>
}
