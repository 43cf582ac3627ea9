package com.altatix.ai.agent

/**
 * What a tool reached, in machine-checkable form, with a [label] word for each state.
 */
enum class ToolStatus(val label: String) {
    /** Ran to completion and returned its observation. */
    SUCCESS("returned"),

    /** The call was refused. */
    REFUSED("refused"),


    /** The tool failed. */
    FAILED("failed"),

    /** Not yet complete. */
    PENDING("pending"),

    /** Partly complete. */
    PARTIAL("partial"),

    /** Unknown state. */
    UNKNOWN("unknown"),
    /**
     * The semicolon ends the entries; the empty companion below gives extension functions a
     * ToolStatus-level receiver.
     */
    ;

    companion object
}
