/*
 * Keeps a persistent log of model calls. Each call to record prices the call with the pricing
 * table and queues a ModelCall on an unlimited channel, then returns without waiting. One writer
 * coroutine takes messages in order, inserts each into ModelCallsTable and then passes it to the
 * reporter. Before reading, the query methods call flush, which queues a marker after any pending
 * records and waits for the writer to reach it, so recent records are usually visible. Rows are
 * read back by toModelCall, which fills an empty agent or provider from other columns.
 */
package app.agent

import com.altatix.ai.usage.ModelCall
import com.altatix.ai.usage.PromptSize
import com.altatix.sqlite.SqliteDatabase
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

class UsageLedger(
    private val database: SqliteDatabase,
    val pricing: PricingTable,
    private val reporter: UsageReporter,
) {
    /**
     * Records and flush markers share one channel, so a Flush is handled only after every Record
     * queued before it.
     */
    private sealed interface Message {
        class Record(val call: ModelCall) : Message
        class Flush(val completion: CompletableDeferred<Unit>) : Message
    }

    /**
     * With unlimited capacity, trySend never waits for the writer, so record and flush never block
     * on a full queue.
     */
    private val queue = Channel<Message>(Channel.UNLIMITED)

    // A single writer coroutine persists records in the order they were queued.
    private val writerJob: Job = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1) + CoroutineName("usage-writer")
    ).launch {
        for (message in queue) {
            // Messages are handled one at a time, so a Flush completes only after every earlier
            // Record has been inserted and reported.
            when (message) {
                is Message.Record -> persist(message.call)
                is Message.Flush -> message.completion.complete(Unit)
            }
        }
    }

    // Waits (bounded) until every record queued before this call has been written.
    fun flush() {
        val message = Message.Flush(CompletableDeferred())
        // If the marker cannot be queued, there is nothing to wait for, and the method returns at
        // once.
        if (queue.trySend(message).isFailure) {
            return
        }

        // A timeout after 5 seconds, or any other failure, is swallowed. Callers then go on
        // without the guarantee that pending records are stored.
        runCatching {
            message.completion.asCompletableFuture().get(5L, TimeUnit.SECONDS)
        }
    }

    /**
     * Returns the built call right away, before it has been persisted. Reads made before the
     * writer catches up may not include it.
     */
    fun record(
        purpose: String,
        model: String,
        inputTokens: Long,
        outputTokens: Long,
        latencyMs: Long,
        ok: Boolean,
        turnId: String? = null,
        cachedTokens: Long = 0,
        trace: TraceContext? = null,
        failure: String? = null,
        sent: PromptSize = PromptSize.NONE,
        provider: String = "",
        thinking: String? = null,
        failureLog: String? = null,
    ): ModelCall {
        val at = Instant.now()
        // The cost is nullable: an unpriced model gives a call with a null costUsd.
        val cost = pricing.costOf(model, inputTokens, outputTokens)
        // turnId falls back to the trace id and agent to the trace scope, then to purpose. round
        // comes from trace.nextSequence() once per record and is null when there is no trace.
        val call = ModelCall(
            at = at,
            purpose = purpose,
            model = model,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            costUsd = cost,
            latencyMs = latencyMs,
            ok = ok,
            turnId = turnId ?: trace?.traceId,
            cachedTokens = cachedTokens,
            agent = trace?.scope ?: purpose,
            round = trace?.nextSequence(),
            failure = failure,
            sent = sent,
            provider = provider,
            thinking = thinking,
            failureLog = failureLog,
        )

        // The result of trySend is ignored, and the call is returned either way.
        queue.trySend(Message.Record(call))

        return call
    }

    private fun persist(call: ModelCall) {
        // A failed insert is printed with its message cut to 200 characters. The writer loop keeps
        // running and the reporter is still called.
        runCatching {
            database.write { transaction ->
                insertCall(call, transaction)
            }
        }.onFailure { error ->
            System.err.println("Could not record usage: ${error.message?.take(200)}")
        }

        // Reporter exceptions are swallowed, so one bad report cannot stop the writer coroutine.
        runCatching { reporter.report(call) }
    }

    fun findSince(since: Instant): List<ModelCall> {
        // Flushes first so records queued before this call are in the table, unless the flush
        // timed out.
        flush()

        // Results are newest first, and the since bound is inclusive.
        return database.read { transaction ->
            selectSince(since, transaction)
        }
    }

    /**
     * Rows come back in no set order, because selectByTurn has no orderBy.
     */
    fun findByTurnId(turnId: String): List<ModelCall> {
        flush()

        return database.read { transaction ->
            selectByTurn(turnId, transaction)
        }
    }

    fun isPriced(model: String) = pricing.priceOf(model) != null

    // Falls back to the prices of models recently used for the given purposes.
    fun estimateCost(model: String, inputTokens: Long, outputTokens: Long, purposes: List<String>): Double? {
        // A direct price for the model is used first. The fallback runs only when costOf returns
        // null.
        pricing.costOf(model, inputTokens, outputTokens)?.let { return it }

        // With no purposes there is no fallback, and no flush or query is made.
        if (purposes.isEmpty()) {
            return null
        }

        flush()

        // Gets up to 20 model names from the newest calls with those purposes. The same name may
        // appear more than once.
        val recent = database.read { transaction -> recentModels(purposes, transaction) }
        // The first recent model that has a price wins. For example, if recent is [x, y], x is
        // unpriced and y is priced, the result is y's cost for the given token counts.
        return recent.firstNotNullOfOrNull { pricing.costOf(it, inputTokens, outputTokens) }
    }

    /**
     * Writes the instant as epoch milliseconds and splits the PromptSize into four columns.
     */
    private fun ModelCallsTable.fillInsert(call: ModelCall, statement: InsertStatement<*>) {
        statement.set(at, call.at.toEpochMilli())
        statement.set(purpose, call.purpose)
        statement.set(model, call.model)
        statement.set(inputTokens, call.inputTokens)
        statement.set(outputTokens, call.outputTokens)
        statement.set(cachedTokens, call.cachedTokens)
        statement.set(costUsd, call.costUsd)
        statement.set(latencyMs, call.latencyMs)
        statement.set(ok, call.ok)
        statement.set(turnId, call.turnId)
        statement.set(agent, call.agent)
        statement.set(round, call.round)
        statement.set(failure, call.failure)
        statement.set(sentInstructions, call.sent.instructions)
        statement.set(sentHistory, call.sent.history)
        statement.set(sentTools, call.sent.tools)
        statement.set(sentToolCount, call.sent.toolCount)
        statement.set(provider, call.provider)
        statement.set(thinking, call.thinking)
        statement.set(failureLog, call.failureLog)
    }

    /**
     * Runs inside the transaction opened by database.write in persist.
     */
    private fun insertCall(call: ModelCall, transaction: JdbcTransaction): InsertStatement<*> {
        return ModelCallsTable.insert { statement -> fillInsert(call, statement) }
    }

    /**
     * Compares in epoch milliseconds, matching how fillInsert stores at.
     */
    private fun sinceCondition(instant: Instant): Op<Boolean> {
        return ModelCallsTable.at.greaterEq(instant.toEpochMilli())
    }

    private fun selectSince(instant: Instant, transaction: JdbcTransaction): List<ModelCall> {
        return ModelCallsTable.selectAll()
            .where { sinceCondition(instant) }
            .orderBy(ModelCallsTable.at, SortOrder.DESC)
            .map { it.toModelCall() }
    }

    private fun turnIdEquals(turnId: String): Op<Boolean> {
        return ModelCallsTable.turnId.eq(turnId)
    }

    private fun selectByTurn(turnId: String, transaction: JdbcTransaction): List<ModelCall> {
        return ModelCallsTable.selectAll()
            .where { turnIdEquals(turnId) }
            .map { it.toModelCall() }
    }

    private fun purposeIn(list: List<String>): Op<Boolean> {
        return ModelCallsTable.purpose.inList(list)
    }

    /**
     * Newest first, so the estimate prefers the prices of the most recent models.
     */
    private fun recentModels(purposes: List<String>, transaction: JdbcTransaction): List<String> {
        return ModelCallsTable.select(ModelCallsTable.model)
            .where { purposeIn(purposes) }
            .orderBy(ModelCallsTable.at, SortOrder.DESC)
            .limit(20)
            .map { it[ModelCallsTable.model] }
    }

    // The provider is the part of a model id before the first '/', or empty.
    private fun providerOf(model: String): String = model.substringBefore('/', "")

    /**
     * Reverses fillInsert. The instant comes back at millisecond precision. A stored empty agent
     * becomes the purpose, and an empty provider becomes the model prefix before '/', or empty if
     * there is no '/'.
     */
    private fun ResultRow.toModelCall(): ModelCall {
        return ModelCall(
            at = Instant.ofEpochMilli(this[ModelCallsTable.at]),
            purpose = this[ModelCallsTable.purpose],
            model = this[ModelCallsTable.model],
            inputTokens = this[ModelCallsTable.inputTokens],
            outputTokens = this[ModelCallsTable.outputTokens],
            costUsd = this[ModelCallsTable.costUsd],
            latencyMs = this[ModelCallsTable.latencyMs],
            ok = this[ModelCallsTable.ok],
            turnId = this[ModelCallsTable.turnId],
            cachedTokens = this[ModelCallsTable.cachedTokens],
            agent = this[ModelCallsTable.agent].ifEmpty { this[ModelCallsTable.purpose] },
            round = this[ModelCallsTable.round],
            failure = this[ModelCallsTable.failure],
            sent = PromptSize(
                this[ModelCallsTable.sentInstructions],
                this[ModelCallsTable.sentHistory],
                this[ModelCallsTable.sentTools],
                this[ModelCallsTable.sentToolCount],
            ),
            provider = this[ModelCallsTable.provider].ifEmpty { providerOf(this[ModelCallsTable.model]) },
            thinking = this[ModelCallsTable.thinking],
            failureLog = this[ModelCallsTable.failureLog],
        )
    }
}
