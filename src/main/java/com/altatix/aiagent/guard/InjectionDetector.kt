package com.altatix.aiagent.guard

/** Looks at untrusted content for text that tries to give the model instructions. */
fun interface InjectionDetector {
    suspend fun inspect(content: UntrustedContent): InjectionVerdict
}
