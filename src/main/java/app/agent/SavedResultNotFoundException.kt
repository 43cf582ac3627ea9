package app.agent

/**
 * Thrown when a path is not a saved result of this session.
 */
internal class SavedResultNotFoundException(
    override val message: String,
) : RuntimeException(message)
