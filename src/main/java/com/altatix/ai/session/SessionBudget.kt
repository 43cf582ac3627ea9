package com.altatix.ai.session

/**
 * Ceilings on a single agent session.
 *
 * @property actions Maximum total actions across the whole session.
 * @property rounds Maximum model rounds across the whole session.
 * @property millis Wall-clock ceiling for the session, in milliseconds.
 * @property toolMillis Wall-clock ceiling for one tool call, in milliseconds.
 * @property wholeResults How many results are kept whole in the model's next view.
 * @property readChars Characters the reads of the whole session may return; later reads are refused.
 * @property readsPerStep Cap on how many reads one step may make; later ones are refused.
 */
data class SessionBudget(
    val actions: Int,
    val rounds: Int,
    val millis: Long,
    val toolMillis: Long = 60_000,
    val wholeResults: Int = 8,
    val readChars: Int = Int.MAX_VALUE,
    val readsPerStep: Int = Int.MAX_VALUE,
)
