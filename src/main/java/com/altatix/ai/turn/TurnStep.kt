package com.altatix.ai.turn

/** Where a turn is standing: the current round, the round count, and whether this one is the last. */
data class TurnStep(
    val round: Int,
    val rounds: Int,
    val last: Boolean,
)
