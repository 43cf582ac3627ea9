/*
 * Defines the Exposed table `model_calls`, with one row per model call and an auto-incremented id
 * as its key. Each row holds token counts, cost, latency, outcome, trace links and request sizes.
 */
package app.agent

import org.jetbrains.exposed.v1.core.Table

/**
 * The `model_calls` table.
 */
object ModelCallsTable : Table("model_calls") {
    /**
     * The id is private, so only the primary key below uses it; `at` is indexed, as are `turnId`
     * and `agent`.
     */
    private val id = long("id").autoIncrement(); val at = long("at").index(); val purpose = varchar("purpose", 40); val model = varchar("model", 120)
    val inputTokens = long("input_tokens"); val outputTokens = long("output_tokens")
    val cachedTokens = long("cached_tokens").default(0)
    val costUsd = double("cost_usd").nullable();  val latencyMs = long("latency_ms"); val ok = bool("ok")
    val turnId = varchar("turn_id", 40).nullable().index()
    val agent = varchar("agent", 40).default("").index()
    val round = integer("round").nullable()
    val failure = varchar("failure", 60).nullable()
    /**
     * These counts default to zero, so inserts may leave them out.
     */
    val sentInstructions = long("sent_instructions").default(0)
    val sentHistory = long("sent_history").default(0)
    val sentTools = long("sent_tools").default(0)
    val sentToolCount = integer("sent_tool_count").default(0)
    val provider = varchar("provider", 40).default("")
    val thinking = varchar("thinking", 20).nullable()
    val failureLog = text("failure_log").nullable()
    override val primaryKey = PrimaryKey(id)
}
