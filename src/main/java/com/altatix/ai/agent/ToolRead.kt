package com.altatix.ai.agent

/**
 * Record of a tool invocation: the tool, its arguments, what it said and its outputs.
 */
data class ToolRead(
    val tool: String,
    val arguments: String,
    val said: String? = null,
    val outputs: List<ToolOutput> = emptyList(),
)
