/*
 * Tests UsageLedger, a SQLite-backed record of model calls, together with UsageReportingModel,
 * which reports usage after a successful ask. Rows are written through record and read back newest
 * first, by time or by turn. They are handed to a reporter as they are stored, priced from the
 * PricingTable and read again by a second ledger on the same file. The second test checks how
 * estimateCost falls back to recently used priced models.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.usage.ModelCall
import com.altatix.ai.usage.Price
import com.altatix.ai.usage.PromptSize
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.TokenUsage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.time.Instant

class UsageLedgerTest {
    /**
     * Prices per million tokens, input then output: priced-a costs 1 and 2, priced-b 10 and 20.
     */
    private val pricing = PricingTable(mapOf("priced-a" to Price(1.0, 2.0), "priced-b" to Price(10.0, 20.0)))

    /** A model that answers with 7 input and 3 output tokens, or fails. */
    private class Answering(private val fail: Boolean = false) : ChatModel {
        // The model name in settings is priced-a, the name that ends up on the reported row.
        override val settings = AiSettings(apiKey = null, keySource = "", model = "priced-a")
        override val status = AiStatus(true, "gemini", "priced-a", "", true)

        override suspend fun ask(caption: String, request: ChatRequest, turnId: String?): ChatResponse {
            // The failed ask throws before any usage exists.
            if (fail) throw AiException("AI_RATE_LIMIT", "Too many requests.")
            return ChatResponse.builder().aiMessage(AiMessage.from("hi")).tokenUsage(TokenUsage(7, 3)).build()
        }

        override suspend fun askStreaming(
            caption: String, request: ChatRequest, turnId: String?,
            isCancelled: () -> Boolean, onChunk: ((String) -> Unit)?,
        ) = ask(caption, request, turnId)
    }

    private fun UsageLedger.recordSoon(block: UsageLedger.() -> Unit) {
        Thread.sleep(3) // rows are ordered by their millisecond
        block()
    }

    @Test
    fun `records each call, reads it back by time and by turn, and keeps it in the file`(@TempDir dir: Path) {
        val file = dir.resolve("usage/ledger.db")
        val reported = mutableListOf<ModelCall>()
        // The reporter gets each row as it is stored, and the list is later compared with what is
        // read back.
        val ledger = UsageLedger(SqliteDatabase(file), pricing) { reported += it }
        val since = Instant.now()
        val request = ChatRequest.builder().messages(UserMessage.from("hello")).build()

        // The wrapper hands the callback the call's purpose, model and tokens, and the callback
        // writes them into the ledger under turn-1.
        val model = UsageReportingModel(Answering()) { use ->
            assertEquals(listOf("title", "priced-a", 7L, 3L), listOf(use.purpose, use.model, use.inputTokens, use.outputTokens))
            ledger.record(use.purpose, use.model, use.inputTokens, use.outputTokens, use.millis, true, turnId = "turn-1")
        }
        runBlocking { model.ask("title", request) }
        ledger.recordSoon {
            // A failed call with cached tokens, a failure code, a prompt size and provider
            // details, for a model with no price.
            record(
                "chat", "unpriced-x", 1200, 300, 950, false, turnId = "turn-1", cachedTokens = 40,
                failure = "AI_TIMEOUT", sent = PromptSize(10, 20, 30, 2), provider = "openai", thinking = "high",
            )
        }
        // A row recorded with a trace context takes its turn, agent and round from that context.
        ledger.recordSoon { record("chat", "priced-b", 1, 1, 5, true, trace = TraceContext("agent-7", "trace-9")) }
        // The callback throws if it is ever invoked, so the assertThrows below also proves that
        // the failed ask reported nothing.
        val failing = UsageReportingModel(Answering(fail = true)) { error("a failed ask reports nothing") }
        assertThrows<AiException> { runBlocking { failing.ask("title", request) } }

        val calls = ledger.findSince(since)
        // Newest first: priced-b, then unpriced-x, then priced-a.
        assertEquals(listOf("priced-b", "unpriced-x", "priced-a"), calls.map { it.model })
        // The reporter saw the rows oldest first, so the reversed read-back must match once each
        // reported time is cut to whole milliseconds.
        assertEquals(calls.reversed(), reported.map { it.copy(at = Instant.ofEpochMilli(it.at.toEpochMilli())) })
        val failed = calls[1]
        assertEquals(
            listOf(1200L, 300L, 40L, 950L, false, "AI_TIMEOUT", PromptSize(10, 20, 30, 2), "openai", "high", null),
            with(failed) { listOf(inputTokens, outputTokens, cachedTokens, latencyMs, ok, failure, sent, provider, thinking, costUsd) },
        )
        // 7 input tokens at 1 plus 3 output tokens at 2 make 13 per million, so 13e-6.
        assertEquals(13e-6, calls[2].costUsd!!, 1e-12)
        // TraceContext("agent-7", "trace-9") yields turn trace-9, agent agent-7 and round 1.
        assertEquals(listOf("trace-9", "agent-7", 1), with(calls[0]) { listOf(turnId, agent, round) })
        assertEquals(setOf("unpriced-x", "priced-a"), ledger.findByTurnId("turn-1").map { it.model }.toSet())

        // A new ledger on the same file reads back the very same rows.
        val reopened = UsageLedger(SqliteDatabase(file), pricing, UsageReporter.DEFAULT)
        assertEquals(calls, reopened.findSince(since))
    }

    @Test
    fun `an estimate takes an exact price, else the newest priced model of the given purposes`(@TempDir dir: Path) {
        val ledger = UsageLedger(SqliteDatabase(dir.resolve("ledger.db")), pricing, UsageReporter.DEFAULT)
        // Three rows in order: a title call with priced-a, a chat call with priced-b, then a title
        // call with unpriced-c.
        ledger.record("title", "priced-a", 1, 1, 1, true)
        ledger.recordSoon { record("chat", "priced-b", 1, 1, 1, true) }
        ledger.recordSoon { record("title", "unpriced-c", 1, 1, 1, true) }

        // A million tokens each way at 1 and 2 costs 3.0.
        assertEquals(3.0, ledger.estimateCost("priced-a", 1_000_000, 1_000_000, emptyList()))
        // An unpriced model with no purposes to fall back on gets no estimate.
        assertNull(ledger.estimateCost("unpriced-z", 1_000_000, 1_000_000, emptyList()))
        // The newest title row is unpriced-c, so the estimate uses priced-a, the newest priced
        // title model.
        assertEquals(3.0, ledger.estimateCost("unpriced-z", 1_000_000, 1_000_000, listOf("title")))
        // Adding chat makes priced-b the newest priced row: 10 + 20 gives 30.0.
        assertEquals(30.0, ledger.estimateCost("unpriced-z", 1_000_000, 1_000_000, listOf("title", "chat")))
        // No row has this purpose.
        assertNull(ledger.estimateCost("unpriced-z", 1_000_000, 1_000_000, listOf("summary")))
    }
}
