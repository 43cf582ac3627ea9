/*
 * Turns a callback-based chat stream into a blocking call. The handler queues text chunks and
 * timestamps every partial text or thinking event, while the calling thread polls the queue,
 * forwards chunks in order, and checks for stop and silence between polls. Completion or error
 * settles a future; any chunks still queued are then forwarded before the result is returned or
 * the cause is rethrown.
 */
package app.agent

import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialThinking
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Waits for a streamed chat response, forwarding text chunks and failing when the stream stays silent longer than [timeout]. */
object ChatStreamWaiter {
    fun awaitResponse(
        startStream: (StreamingChatResponseHandler) -> Unit,
        timeout: Duration,
        timeoutError: () -> AiException,
        isStopped: () -> Boolean,
        onChunk: (String) -> Unit,
    ): ChatResponse {
        val future = CompletableFuture<ChatResponse>()
        // Every partial text or thinking event resets this clock, so the timeout measures silence
        // rather than total duration.
        val lastActivityNanos = AtomicLong(System.nanoTime())
        val chunks = LinkedBlockingQueue<String>()
        // Set to false in finally so chunks arriving after the call ends are not queued.
        val handlerActive = AtomicBoolean(true)
        val handler = object : StreamingChatResponseHandler {
            override fun onPartialResponse(partialResponse: String) {
                lastActivityNanos.set(System.nanoTime())
                if (handlerActive.get()) chunks.offer(partialResponse)
            }

            override fun onPartialThinking(partialThinking: PartialThinking) {
                lastActivityNanos.set(System.nanoTime())
            }

            override fun onCompleteResponse(completeResponse: ChatResponse) {
                future.complete(completeResponse)
            }

            override fun onError(error: Throwable) {
                future.completeExceptionally(error)
            }
        }
        startStream(handler)
        try {
            while (true) {
                when {
                    isStopped() -> throw AiException("AI_STOPPED", "Stopped.")
                    // Silence is checked only while the future is unsettled; once it is done, the
                    // loop drains and returns however long it waited.
                    !future.isDone && System.nanoTime() - lastActivityNanos.get() > timeout.toNanos() ->
                        throw timeoutError()
                }
                // The 100 ms poll limits how late a stop or timeout is noticed.
                when (val chunk = chunks.poll(100, TimeUnit.MILLISECONDS)) {
                    null -> if (future.isDone) {
                        // Forwards chunks still queued so none are lost after the final empty
                        // poll.
                        generateSequence { chunks.poll() }.forEach(onChunk)
                        return try {
                            future.get()
                        } catch (error: ExecutionException) {
                            // Unwrapping lets callers see the handler's own error instead of
                            // ExecutionException.
                            throw error.cause ?: error
                        }
                    }
                    else -> onChunk(chunk)
                }
            }
        } finally {
            handlerActive.set(false)
            chunks.clear()
            future.cancel(true)
        }
    }
}
