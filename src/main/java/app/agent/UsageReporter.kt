package app.agent

import com.altatix.ai.usage.ModelCall

/**
 * Receives each recorded model call.
 */
fun interface UsageReporter {
    fun report(call: ModelCall)

    /**
     * `DEFAULT` discards calls, so a reporter is always available.
     */
    companion object {
        /** Discards every call. */
        val DEFAULT: UsageReporter = UsageReporter(::discard)

        private fun discard(call: ModelCall) {}
    }
}
