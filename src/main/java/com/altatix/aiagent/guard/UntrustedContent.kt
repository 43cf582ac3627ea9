package com.altatix.aiagent.guard

/** Text from outside the program, and where it came from. */
data class UntrustedContent(
    val data: String,
    val source: String,
)
