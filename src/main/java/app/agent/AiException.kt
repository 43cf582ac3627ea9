package app.agent

/**
 * An AI failure with a machine-readable [code] and a [message] for the user.
 *
 * @property code an AI_* error code
 * @property retryable whether retrying the same call may succeed
 */
class AiException(
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
) : RuntimeException(message)
