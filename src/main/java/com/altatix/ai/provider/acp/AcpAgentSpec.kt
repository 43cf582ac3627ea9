package com.altatix.ai.provider.acp

/** What one ACP agent is: how to launch it and how to ask it for its models. */
data class AcpAgentSpec(
    val id: String,
    val chatProvider: String?,
    val label: String,
    val command: String,
    val acpArgs: List<String>,
    val modelsArgs: List<String>?,
    val site: String,
    val install: String,
    val installCommand: String,
    val signInCommand: String,
    val resumeArgs: String,
    val sendsTo: String,
    val subscription: Boolean,
    val resumeCommand: String? = null,
)
