package app.agent;

import dev.langchain4j.model.output.TokenUsage;

/**
 * Token usage that additionally carries a latency value.
 */
public final class TimedTokenUsage extends TokenUsage {

	private final long latencyMillis;

	/**
	 * Counts are passed to TokenUsage unchanged; latency in milliseconds is kept here alongside
	 * them.
	 */
	public TimedTokenUsage(final int inputTokenCount, final int outputTokenCount,
	                       final long latencyMillis)
	{
		super(inputTokenCount, outputTokenCount);
		this.latencyMillis = latencyMillis;
	}

	public final long getLatencyMillis() {
		return this.latencyMillis;
	}
}
