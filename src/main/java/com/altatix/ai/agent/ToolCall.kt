package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/**
 * One tool call requested by the model.
 *
 * @property id Correlation id of the call.
 * @property name Tool name.
 * @property arguments Structured arguments of the call.
 */
data class ToolCall(
    val id: String,
    val name: String,
    val arguments: JsonNode,
)
