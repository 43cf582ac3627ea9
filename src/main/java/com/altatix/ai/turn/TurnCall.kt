/*
 * Holds one call's id, name and arguments as a single string; equality compares all three.
 */
package com.altatix.ai.turn

data class TurnCall(
    val id: String,
    val name: String,
    val arguments: String,
)
