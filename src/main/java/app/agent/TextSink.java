package app.agent;

/**
 * Destination for incremental text output of the assistant.
 */
public interface TextSink {

    /** Receives a chunk of text. */
    void write(String chunk);

    /** Signals the end of the output. */
    void close();

    /** Optional flush; no-op by default. */
    default void flush() {}
}
