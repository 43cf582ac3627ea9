package app.agent

/**
 * Maps provider CLI / process failures to an [AiException] with a fixed, safe message.
 *
 * The provider's own error text is only used to pick the category; it is never copied
 * into the resulting message. An existing [AiException] is passed through unchanged.
 */
object ProviderErrorMapper {
    fun toProviderError(providerName: String, signInHint: String, cause: Throwable): AiException {
        if (cause is AiException) return cause
        // A null message becomes empty, matches nothing and falls through to AI_PROVIDER_ERROR.
        val raw = cause.message.orEmpty()
        val lower = raw.lowercase()

        // Matching is by substring on the lowercased text, so "authenticat" covers both
        // "authentication" and "authenticated".
        fun has(vararg needles: String): Boolean = needles.any { lower.contains(it) }

        // Branches are tried in order and the first match wins, so a message mentioning both an
        // API key and a rate limit maps to AI_PROVIDER_AUTH.
        return when {
            has("login", "log in", "logged in", "sign in", "authenticat", "auth required", "api key") ||
                StandaloneNumberMatcher.containsNumber(lower, 401) || has("unauthorized") ->
                AiException("AI_PROVIDER_AUTH", "$providerName is not signed in. $signInHint")
            has("rate limit", "usage limit", "too many requests") ||
                StandaloneNumberMatcher.containsNumber(lower, 429) || has("quota", "limit reached") ->
                AiException("AI_RATE_LIMITED", "$providerName reached its usage limit. Wait for it to reset, or pick another provider in Settings.")
            lower.contains("model") && has("not found", "invalid", "not exist", "not supported", "unknown") ->
                AiException("AI_MODEL_NOT_FOUND", "$providerName does not know that model. Check the model in the app's AI settings.")
            // Only this branch and the timeout branch mark the error as retryable.
            has("overloaded") || StandaloneNumberMatcher.containsNumber(lower, 529) ||
                StandaloneNumberMatcher.containsNumber(lower, 503) || has("unavailable") ->
                AiException("AI_PROVIDER_UNAVAILABLE", "$providerName's service is unavailable right now. Try again shortly.", retryable = true)
            has("timed out", "timeout") ->
                AiException("AI_TIMEOUT", "$providerName took too long to answer. Try again.", retryable = true)
            else ->
                AiException("AI_PROVIDER_ERROR", "$providerName failed to answer. Run it once in a terminal to check it works.")
        }
    }
}
