package com.altatix.ai.turn

/** How a turn ended: the kind, plus its text. */
data class TurnEnd(
    val kind: Kind,
    val text: String,
) {
    /**
     * Declaration order fixes ordinals and compareTo, so reordering changes comparisons between
     * kinds.
     */
    enum class Kind { ANSWERED, COMPOSED, TRUNCATED, EMPTY, OUT_OF_STEPS }
}
