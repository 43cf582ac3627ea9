/*
 * Runs AgentSession against SessionRuleModel, a scripted ChatModel whose reply follows from the
 * request it gets. Each test then checks the recorded steps, the end reason and the counts the run
 * reports. The model keeps every request, so tests can see which tools were offered and what the
 * prompts held. reader() builds counting read-only tools, and session() wires the model, the tools
 * keyed by name, a budget, a step recorder, skills, a done check and an optional writer. The four
 * tests cover a plain run with a report writer, skills with a refused done, the budgets with a
 * repeat cache, and compaction near a small context size.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionStep
import com.altatix.ai.session.SessionWrite
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.TokenUsage
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The stand-in model's rule (README.md, Stand-ins) on ChatRequests. While [script] lasts, each request that
 * offers tools takes its next entry as the user text, and every `call` line in it is called.
 */
private class SessionRuleModel(vararg script: String) : ChatModel {
    /**
     * One entry is used per request that offers tools; once the entries run out, the text of the
     * last user message is used instead.
     */
    private val script = ArrayDeque(script.toList())
    val requests = mutableListOf<ChatRequest>()
    /**
     * Reading settings or status throws, so any session that read them would fail these tests.
     */
    override val settings: AiSettings get() = error("unused")
    override val status: AiStatus get() = error("unused")

    /**
     * Streaming answers exactly as ask does and never calls onChunk.
     */
    override suspend fun askStreaming(
        caption: String, request: ChatRequest, turnId: String?, isCancelled: () -> Boolean, onChunk: ((String) -> Unit)?,
    ) = ask(caption, request, turnId)

    override suspend fun ask(caption: String, request: ChatRequest, turnId: String?): ChatResponse {
        requests += request
        val messages = request.messages()
        // Tool results after this index belong to the current exchange and decide between calling,
        // quoting and echoing.
        val last = messages.indexOfLast { it is UserMessage }
        val offered = request.toolSpecifications().orEmpty().map { it.name() }
        // A request without tools, such as the summarizer's, never uses a script entry.
        val scripted = if (offered.isEmpty()) null else script.removeFirstOrNull()
        val text = scripted ?: (messages[last] as UserMessage).singleText()
        // Each line of the form call name {json} becomes a call. Scripted calls pass even when the
        // tool is not offered, which lets a test call deep_read before its skill is read;
        // unscripted calls pass only for offered names.
        val calls = text.lines().mapNotNull { Regex("""call (\S+) (\{.*})""").matchEntire(it.trim())?.destructured }
            .filter { (name) -> scripted != null || name in offered }
        val results = messages.drop(last + 1).filterIsInstance<ToolExecutionResultMessage>()
        // Calls win when scripted, or when no results have come back yet, so an unscripted task's
        // calls run once. After results the reply quotes each result's first line, for example
        // Read: read_a of x | read_b of y; otherwise it echoes the text.
        val reply = when {
            calls.isNotEmpty() && (scripted != null || results.isEmpty()) ->
                AiMessage.from(calls.map { (name, args) -> ToolExecutionRequest.builder().name(name).arguments(args).build() })
            messages.last() is ToolExecutionResultMessage -> AiMessage.from("Read: " + results.joinToString(" | ") { it.text().lines().first() })
            else -> AiMessage.from("Echo: $text")
        }
        // Usage counts whitespace-separated words: input covers every message in the request and
        // output covers the reply, so Echo: hi counts 2.
        val words = messages.sumOf { words(it) }
        return ChatResponse.builder().aiMessage(reply).tokenUsage(TokenUsage(words, words(reply))).build()
    }

    /**
     * An AI message counts its text plus its calls' arguments, so a reply made only of calls still
     * has a size.
     */
    private fun words(message: ChatMessage): Int = when (message) {
        is UserMessage -> message.singleText()
        is SystemMessage -> message.text()
        is AiMessage -> message.text().orEmpty() + message.toolExecutionRequests().joinToString(" ") { it.arguments() }
        is ToolExecutionResultMessage -> message.text()
        else -> ""
    }.split(Regex("\\s+")).count { it.isNotEmpty() }
}

class AgentSessionTest {
    private val schema = JsonObjectSchema.builder().addStringProperty("path").build()
    private var runs = 0

    /**
     * Returns name of path unless text is given; reader("read_a") on {"path":"x"} returns read_a
     * of x and adds one to runs.
     */
    private fun reader(name: String, text: (String) -> String = { "$name of $it" }) =
        AgentTool(name, "Reads $name.", schema, isReadOnly = true) { runs++; text(JsonFields.requireString(it, "path")) }

    /**
     * contextTokens is 100_000 by default; the last test lowers it to 100 to force compaction.
     */
    private fun session(model: ChatModel, budget: SessionBudget, vararg tools: Tool, steps: MutableList<SessionStep>? = null,
                        skills: List<SessionSkill> = emptyList(), check: suspend () -> String? = { null },
                        write: SessionWrite? = null, contextTokens: Int = 100_000) =
        AgentSession(model, tools.associateBy { it.name }, budget, { steps?.add(it) }, skills, modelWrite = write,
            check = check, contextTokens = contextTokens)

    /**
     * Formats each result step as tool, step text and the first line of its result, for example
     * deep_read refused: Refused: ….
     */
    private fun List<SessionStep>.results() = filter { it.kind == SessionStep.RESULT }.map { "${it.tool} ${it.text}: ${it.result!!.text.lines().first()}" }

    @Test
    fun `a session reads with two tools, ends with done and its summary, and the writer writes the report`() = runTest {
        val model = SessionRuleModel()
        val steps = mutableListOf<SessionStep>()
        // The unscripted task holds all three call lines, so one round calls read_a, read_b and
        // done. That gives 1 round and 0 actions, since both readers are read-only.
        val task = "Look at a and b.\ncall read_a {\"path\":\"x\"}\ncall read_b {\"path\":\"y\"}\ncall done {\"summary\":\"a and b are read\"}"
        val end = session(model, SessionBudget(actions = 0, rounds = 10, millis = 60_000), reader("read_a"), reader("read_b"),
            steps = steps, write = SessionWrite(model, "report", "Write the report.")).run(task)

        assertEquals(listOf("done", "a and b are read", "1", "0"), listOf(end.reason, end.summary, "${end.rounds}", "${end.actions}"))
        assertEquals(listOf("read_a", "read_b", "done"), steps.filter { it.kind == SessionStep.TOOL }.map { it.tool })
        assertEquals(listOf(ToolStatus.SUCCESS, ToolStatus.SUCCESS, ToolStatus.SUCCESS), steps.mapNotNull { it.result?.status })
        // The writer is asked last, with the record that holds what the tools read.
        val written = end.written!!
        // The writer's prompt comes back echoed, so it must begin with Task: and the task, and
        // hold both tool outputs, the writer's instruction and the done summary.
        assertTrue(written.startsWith("Echo: Task: Look at a and b.") && "read_a of x" in written && "read_b of y" in written, written)
        assertTrue("Write the report." in written && "a and b are read" in written, written)
    }

    @Test
    fun `a skill's tool is refused before request_skills and offered after it, and done is checked with rounds to spare`() = runTest {
        // Round 1 tries deep_read before its skill is read, then requests the skill. Round 2 reads
        // and calls done, which the check refuses. Round 3's done ends the session, giving 3
        // rounds out of 10.
        val model = SessionRuleModel(
            "call deep_read {\"path\":\"p\"}\ncall request_skills {\"ids\":[\"deep\"]}",
            "call deep_read {\"path\":\"p\"}\ncall done {\"summary\":\"early\"}",
            "call done {\"summary\":\"finished\"}",
        )
        val steps = mutableListOf<SessionStep>()
        // The check returns look once more the first time and null after that, so only the first
        // done is refused.
        val feedback = ArrayDeque(listOf("look once more"))
        val skill = SessionSkill("deep", "Reads deeply.", "Read with care.", tools = listOf("deep_read"))
        val end = session(model, SessionBudget(actions = 0, rounds = 10, millis = 60_000), reader("read_a"), reader("deep_read"),
            steps = steps, skills = listOf(skill), check = { feedback.removeFirstOrNull() }).run("Read deeply.")

        assertEquals(listOf("done", "finished", "3"), listOf(end.reason, end.summary, "${end.rounds}"))
        assertEquals(
            listOf(
                "deep_read refused: Refused: deep_read belongs to a skill not read yet: read it with request_skills first.",
                "request_skills returned: ## deep",
                "deep_read returned: deep_read of p",
                "done refused: Refused: not done yet. look once more",
                "done returned: Ended.",
            ),
            steps.results(),
        )
        // The first request offers read_a, done and request_skills but not deep_read; once the
        // skill is read, deep_read is offered too.
        val offered = model.requests.map { r -> r.toolSpecifications().map { it.name() } }
        assertEquals(listOf("read_a", "done", "request_skills"), offered[0])
        assertTrue("deep_read" in offered[1], "${offered[1]}")
    }

    @Test
    fun `budgets - actions, reads per step, the reading budget, the repeat cache, and the action limit`() = runTest {
        // Round 1 asks for two actions against an action budget of 1 and three reads against
        // readsPerStep 2. Round 2 repeats the read of x and asks for a new read of w.
        val model = SessionRuleModel(
            "call act {\"path\":\"1\"}\ncall act {\"path\":\"2\"}\n" +
                "call read_a {\"path\":\"x\"}\ncall read_a {\"path\":\"y\"}\ncall read_a {\"path\":\"z\"}",
            "call read_a {\"path\":\"x\"}\ncall read_a {\"path\":\"w\"}",
        )
        val steps = mutableListOf<SessionStep>()
        // Built without isReadOnly = true, so each call of act spends the action budget.
        val act = AgentTool("act", "Changes things.", schema) { "acted" }
        // Each read returns 20 characters: x starts at 0 and y at 20, both under 30, so both count.
        val end = session(model, SessionBudget(actions = 1, rounds = 10, millis = 60_000, readChars = 30, readsPerStep = 2),
            act, reader("read_a") { "read of $it".padEnd(20, '.') }, steps = steps).run("Work.")

        val results = steps.results()
        // Results run in call order: act, act, then the reads of x, y and z in round 1; round 2's
        // x and w follow at indexes 5 and 6.
        assertEquals("act returned: acted", results[0])
        assertEquals("act refused: Refused: the action budget is spent: call done with what you covered.", results[1])
        assertTrue(results[2].startsWith("read_a returned") && results[3].startsWith("read_a returned"), "$results")
        assertTrue(results[4].startsWith("read_a refused: Refused: at most 2 reads in one step."), results[4])
        // Round 2: the repeat is answered from the cache, the new read finds the reading budget spent.
        assertTrue(steps.last { it.round == 2 && it.kind == "result" && it.result!!.status == ToolStatus.SUCCESS }
            .result!!.text.endsWith("(The same read earlier in this session, answered again.)"))
        assertEquals("read_a refused: Refused: the reading budget for this session is spent. Call done with what you covered.", results[6])
        // Only x and y reach the tool: z and w are refused and the repeated x comes from the
        // cache.
        assertEquals(2, runs)
        // The refused action's round and one more: then the action limit ends the session.
        assertEquals(listOf("actions", "true", "2", "1"), listOf(end.reason, "${end.limited}", "${end.rounds}", "${end.actions}"))
    }

    @Test
    fun `a long session is compacted by a summary from the same model and ends at its rounds limit`() = runTest {
        // Nine scripted reads, p0 to p8, one per round, match rounds = 9, so no done ever comes
        // and the rounds limit ends the run.
        val script = Array(9) { "call read_a {\"path\":\"p$it\"}" }
        val model = SessionRuleModel(*script)
        val end = session(model, SessionBudget(actions = 0, rounds = 9, millis = 60_000), reader("read_a"), contextTokens = 100)
            .run("Read on and on.")

        assertEquals(listOf("rounds", "true", "9"), listOf(end.reason, "${end.limited}", "${end.rounds}"))
        // The end summary still carries the [Earlier summary] prefix, though done was never
        // called.
        assertTrue(end.summary!!.startsWith("[Earlier summary]"), end.summary)
        // The summarizer is asked without tools; its answer (the rule's echo of the steps) leads
        // the later prompts, and the oldest steps are gone from them.
        val summarized = model.requests.filter { it.toolSpecifications().isNullOrEmpty() }
        // The summarizer's first message is a system prompt that mentions compacting.
        assertTrue(summarized.isNotEmpty() && summarized.first().messages().first().let { it is SystemMessage && "compacting" in it.text() })
        val lastRound = model.requests.last { !it.toolSpecifications().isNullOrEmpty() }.messages()
        // The last tool request carries exactly one summary message, and that message echoes the
        // early steps, including the read of p0.
        val summary = lastRound.filterIsInstance<UserMessage>().map { it.singleText() }.single { it.startsWith("[Summary of earlier session]") }
        assertTrue("Echo: " in summary && "p0" in summary, summary)
        // Only six assistant messages remain, and none of their first calls reads p0, so the
        // oldest rounds were dropped once they were summarized.
        assertEquals(6, lastRound.count { it is AiMessage })
        assertTrue(lastRound.filterIsInstance<AiMessage>().none { "p0" in it.toolExecutionRequests().first().arguments() })
    }
}
