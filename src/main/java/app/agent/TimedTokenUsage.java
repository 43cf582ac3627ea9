package app.agent;

import dev.langchain4j.model.output.TokenUsage;

/**
 * Token usage that additionally carries the cached-token count.
 */
public final class TimedTokenUsage extends TokenUsage {

	private final long cachedTokens;

	/**
	 * Counts are passed to TokenUsage unchanged; the cached-token count is kept here alongside
	 * them.
	 */
	public TimedTokenUsage(final int inputTokenCount, final int outputTokenCount,
	                       final long cachedTokens)
	{
		super(inputTokenCount, outputTokenCount);
		this.cachedTokens = cachedTokens;
	}

	public final long getCachedTokens() {
		return this.cachedTokens;
	}
}
