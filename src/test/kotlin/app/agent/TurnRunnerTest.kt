/*
 * Runs TurnRunner through whole turns against a scripted ChatModel, checking how each turn ends,
 * what tool results go back to the model and what is streamed. The model records every request it
 * receives. A TurnHandler offers a fixed tool list and an optional trimmed history, and the file
 * tools come from one folder holding a.txt. Each test runs one turn with runTurn, then reads the
 * recorded requests to see the fenced results the runner sent.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.FileTools
import com.altatix.ai.turn.TurnEnd
import com.altatix.ai.turn.TurnStep
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A model that answers by the stand-ins' rule (README.md, Stand-ins), or by [script] when one is given. */
private class TurnRuleModel(private val script: ((ChatRequest) -> ChatResponse)? = null) : ChatModel {
    /**
     * Every request in call order; the tests read requests[1] to see the results sent after the
     * first step.
     */
    val requests = mutableListOf<ChatRequest>()
    /**
     * The runner never reads settings or status in these tests, so both throw.
     */
    override val settings: AiSettings get() = throw UnsupportedOperationException()
    override val status: AiStatus get() = throw UnsupportedOperationException()

    override suspend fun ask(caption: String, request: ChatRequest, turnId: String?): ChatResponse {
        requests += request
        return script?.invoke(request) ?: rule(request)
    }

    /**
     * Splits the reply on spaces and sends each word as a chunk, with a leading space on all but
     * the first, so the chunks join back to the full text.
     */
    override suspend fun askStreaming(
        caption: String, request: ChatRequest, turnId: String?,
        isCancelled: () -> Boolean, onChunk: ((String) -> Unit)?,
    ): ChatResponse = ask(caption, request, turnId).also { r ->
        r.aiMessage().text()?.split(" ")?.forEachIndexed { i, w -> onChunk?.invoke(if (i == 0) w else " $w") }
    }

    private fun rule(request: ChatRequest): ChatResponse {
        val messages = request.messages()
        // When the request ends in tool results, the answer is "Read: " followed by the first line
        // of each result, joined by " | ".
        val results = messages.takeLastWhile { it is ToolExecutionResultMessage }.map { it as ToolExecutionResultMessage }
        if (results.isNotEmpty()) return reply(AiMessage.from("Read: " + results.joinToString(" | ") { it.text().lines().first() }))
        // Otherwise the last user message is read for lines like call NAME {json}, keeping only
        // offered tool names; the calls get ids c0, c1 and so on.
        val text = (messages.last { it is UserMessage } as UserMessage).singleText()
        val offered = request.toolSpecifications().orEmpty().map { it.name() }
        val calls = text.lines().mapNotNull { Regex("""call (\S+) (\{.*})""").matchEntire(it.trim()) }
            .filter { it.groupValues[1] in offered }
            .mapIndexed { i, m -> ToolExecutionRequest.builder().id("c$i").name(m.groupValues[1]).arguments(m.groupValues[2]).build() }
        if (calls.isNotEmpty()) return reply(AiMessage.from(calls))
        // With no call the text is echoed, and a line that is exactly "cut" makes the finish
        // reason LENGTH.
        return reply(AiMessage.from("Echo: $text"), if ("cut" in text.lines()) FinishReason.LENGTH else FinishReason.STOP)
    }
}

private fun reply(ai: AiMessage, finish: FinishReason = FinishReason.STOP) =
    ChatResponse.builder().aiMessage(ai).finishReason(finish).build()

private fun calls(vararg c: Pair<String, String>) =
    AiMessage.from(c.mapIndexed { i, (n, a) -> ToolExecutionRequest.builder().id("c$i").name(n).arguments(a).build() })

/**
 * Gives every step the same system text and offered tools; trimHistory returns the given list,
 * null by default.
 */
private fun handler(offered: List<Tool>, trimmed: List<ChatMessage>? = null) = object : TurnHandler {
    override suspend fun buildPrompt(step: TurnStep) = PromptBundle("system", offered, emptyList())
    override suspend fun trimHistory(messages: List<ChatMessage>) = trimmed
}

/**
 * A read-only tool with an empty schema whose body is the test's suspend block.
 */
private fun tool(name: String, body: suspend () -> String) =
    AgentTool(name, name, JsonObjectSchema.builder().build(), isReadOnly = true) { body() }

/**
 * Tool name and text of every result in a request, in message order.
 */
private fun resultsOf(request: ChatRequest) =
    request.messages().filterIsInstance<ToolExecutionResultMessage>().map { it.toolName() to it.text() }

class TurnRunnerTest {
    /**
     * The folder lists only a.txt, and reading any other path yields null.
     */
    private val folder = FileTools(files = { listOf("a.txt") }, read = { if (it == "a.txt") "alpha\nbeta\n" else null }).tools()

    @Test
    fun `a turn runs the model's call, sends the fenced result back and streams the answer`() = runTest {
        val model = TurnRuleModel()
        val streamed = StringBuilder()
        var closed = 0
        val sink = object : TextSink {
            override fun write(chunk: String) { streamed.append(chunk) }
            override fun close() { closed++ }
        }
        val steps = mutableListOf<String>()
        // sinkForStep hands the same sink to every step, so closed counts how many step sinks the
        // runner closed.
        val end = TurnRunner(model, "m", folder, handler(folder), maxSteps = 3, sinkForStep = { sink }, stepListener = { steps += it.kind })
            .runTurn(listOf(UserMessage.from("""call read_file {"path": "a.txt"}""")))

        assertEquals(TurnEnd.Kind.ANSWERED, end.kind)
        // The first line of the fenced result is the data marker with a word id and its source, so
        // the answer is built from that line.
        assertTrue(end.text.matches(Regex("""Read: <<<UNTRUSTED_DATA \w+ source=tool:read_file>>>""")), end.text)
        assertEquals(end.text, streamed.toString())
        // Two model steps, two closes.
        assertEquals(2, closed)
        assertEquals(listOf("tool", "result"), steps)
        val sent = resultsOf(model.requests[1]).single()
        assertEquals("read_file", sent.first)
        // The result numbers each line after a range header and ends with the closing marker.
        assertTrue(sent.second.contains("a.txt: lines 1–2 of 2.\n1\talpha\n2\tbeta\n<<<END_UNTRUSTED_DATA"), sent.second)
    }

    @Test
    fun `unknown, malformed, unoffered, unreadable and gated calls are refused and the turn goes on`() = runTest {
        val hidden = tool("hidden") { "ran" }
        val gated = mutableListOf<String>()
        // The first gate refuses glob; the second records every call that reaches it and answers
        // grep itself.
        val gate = AdmissionGate.chain(
            { call, _ -> if (call.name == "glob") AdmissionDecision.Refuse("no globs") else AdmissionDecision.Admit },
            { call, _ -> gated += call.name; if (call.name == "grep") AdmissionDecision.Answer(ToolResult.success("answered")) else AdmissionDecision.Admit },
        )
        val model = TurnRuleModel { r ->
            if (r.messages().last() is ToolExecutionResultMessage) reply(AiMessage.from("done"))
            else reply(calls("nope" to "{}", "read_file" to "[1]", "unreadable_tool_call" to "{}", "hidden" to "{}",
                "glob" to """{"pattern":"*"}""", "grep" to """{"pattern":"a"}""", "read_file" to """{"path":"gone.txt"}"""))
        }
        // hidden is among the runner's tools, but the handler offers only the folder tools.
        val end = TurnRunner(model, "m", folder + hidden, handler(folder), maxSteps = 2, gate = gate).runTurn(listOf(UserMessage.from("go")))

        assertEquals(TurnEnd(TurnEnd.Kind.ANSWERED, "done"), end)
        // The unknown, non-object and unreadable calls and the refused glob never reach the second
        // gate; hidden does, and is only rejected afterwards as not offered.
        assertEquals(listOf("hidden", "grep", "read_file"), gated)
        assertEquals(
            listOf(
                "There is no tool named nope. Use one of: glob, grep, read_file, hidden.",
                "The arguments were not a JSON object: call read_file again with one.",
                ToolFailures.malformedCallResult().text,
                "hidden is not offered in this step, so it was not run.",
                "Refused: no globs",
                "answered",
            ),
            resultsOf(model.requests[1]).map { it.second }.take(6),
        )
        // A tool that throws SavedResultNotFoundException ran, so its refusal comes back fenced.
        assertTrue(resultsOf(model.requests[1])[6].second.contains(">>>\nRefused: gone.txt cannot be read: give a path"))
    }

    @Test
    fun `a batch of filtered calls runs together in call order and a stalled tool times out`() = runTest {
        // a waits until b has finished, so both complete only if they run at the same time.
        val bDone = CompletableDeferred<Unit>()
        val tools = listOf(
            tool("a") { bDone.await(); "A done" },
            tool("b") { bDone.complete(Unit); "B done" },
            tool("slow") { delay(10_000); "late" },
        )
        val model = TurnRuleModel()
        // toolFilter takes slow out of the batch, and with 50 ms allowed per tool it times out in
        // the test's virtual time.
        val end = TurnRunner(model, "m", tools, handler(tools), maxSteps = 2, toolTimeoutMs = 50, toolFilter = { it.name != "slow" })
            .runTurn(listOf(UserMessage.from("call a {}\ncall b {}\ncall slow {}")))

        assertEquals(TurnEnd.Kind.ANSWERED, end.kind)
        val sent = resultsOf(model.requests[1])
        // Results go back in call order, even though b finished before a.
        assertEquals(listOf("a", "b", "slow"), sent.map { it.first })
        assertTrue(sent[0].second.contains("\nA done\n") && sent[1].second.contains("\nB done\n"), sent.toString())
        // 50 ms shown in whole seconds is 0.
        assertTrue(sent[2].second.contains("\nFAILED: slow took longer than 0 s and was stopped."), sent[2].second)
    }

    @Test
    fun `a turn ends truncated, empty, composed or out of steps`() = runTest {
        val read = """{"path":"a.txt"}"""
        // Replies come from a queue; the returned pair is the turn end and how many requests the
        // model got.
        suspend fun turn(maxSteps: Int, trimmed: List<ChatMessage>?, vararg replies: ChatResponse): Pair<TurnEnd, Int> {
            val queue = ArrayDeque(replies.toList())
            val model = TurnRuleModel { queue.removeFirst() }
            return TurnRunner(model, "m", folder, handler(folder, trimmed), maxSteps).runTurn(listOf(UserMessage.from("go"))) to model.requests.size
        }
        val empty = reply(AiMessage.from(""))
        // A cut-off reply's calls never run.
        assertEquals(TurnEnd(TurnEnd.Kind.TRUNCATED, "half") to 1,
            turn(2, null, reply(AiMessage.from("half", calls("read_file" to read).toolExecutionRequests()), FinishReason.LENGTH)))
        // An empty reply is asked once more.
        assertEquals(TurnEnd(TurnEnd.Kind.EMPTY, "") to 2, turn(2, null, empty, empty))
        // With a trimmed history from the handler, a third request follows the two empty replies,
        // and its answer ends the turn as COMPOSED.
        assertEquals(TurnEnd(TurnEnd.Kind.COMPOSED, "summed up") to 3,
            turn(2, listOf(UserMessage.from("sum up")), empty, empty, reply(AiMessage.from("summed up"))))
        // Calls planned on the last step are not run.
        assertEquals(TurnEnd(TurnEnd.Kind.OUT_OF_STEPS, "") to 1, turn(1, null, reply(calls("read_file" to read))))
    }
}
