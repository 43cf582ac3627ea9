package com.altatix.ai.session

/**
 * One named block of state shown to the model as part of its context.
 *
 * @property title Heading for this block.
 * @property text The block's content.
 * @property priority Relative importance of the block; defaults to 50.
 */
data class LiveBlock(
    val title: String,
    val text: String,
    val priority: Int = 50,
)
