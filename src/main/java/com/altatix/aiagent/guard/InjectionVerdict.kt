package com.altatix.aiagent.guard

/** What an [InjectionDetector] found in untrusted content. */
enum class InjectionVerdict {
    /** Nothing in it tries to steer the model. */
    CLEAN,
}
