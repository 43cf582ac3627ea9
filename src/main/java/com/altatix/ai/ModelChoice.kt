/*
 * Pairs an optional model name and thinking setting.
 */
package com.altatix.ai

data class ModelChoice(val model: String? = null, val thinking: String? = null) {
    companion object {
        /**
         * Both fields null; equals any default instance.
         */
        val NONE = ModelChoice()
    }
}
