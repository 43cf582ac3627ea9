package com.altatix.ai.provider.acp

/** What an ACP agent produced: the visible text itself, whatever the agent said it was running,
 *  and the tokens it counted for the turn. The counts default to zero. */
data class AcpAnswer(
    val text: String,
    val model: String?,
    val input: Long = 0,
    val output: Long = 0,
    val cached: Long = 0,
    val cut: Boolean = false,
)
