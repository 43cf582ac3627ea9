package com.altatix.ai.agent

/**
 * What running a tool does; [acts] is true for effects that change something.
 */
enum class ToolEffect(val acts: Boolean) {
    /** Plain read. */
    READ(false),

    /** Read of state. */
    STATEFUL_READ(false),

    /** Changes state. */
    ACT(true),

    /** Any other real-world side effect. */
    EXTERNAL(true),
}
