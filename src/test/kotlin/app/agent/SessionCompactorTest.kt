/*
 * Tests SessionCompactor, which keeps the last steps of a tool-using session verbatim and folds
 * older ones into a summary written by the given suspend function. Adding steps and then calling
 * dropOldest with a token count first starts a summary at the soft limit, then waits for it at the
 * hard one. messages() returns the summary followed by the kept steps.
 */
package app.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionCompactorTest {
    /**
     * One step is an AI message with call c<n> plus its result; step 0's result is refused and
     * later ones returned, each carrying the short detail "first of <n>".
     */
    private fun SessionCompactor.step(n: Int) {
        addAiMessage(AiMessage.from("step $n", listOf(ToolExecutionRequest.builder().id("c$n").name("read").arguments("{}").build())))
        addToolResult("c$n", "read", "result $n\nmore", if (n == 0) "refused" else "returned", "first of $n")
    }

    @Test
    fun `a summary of all but the last steps starts at the soft limit and is waited for at the hard one`() = runTest {
        val asked = mutableListOf<String>()
        // Records each transcript it is asked to summarise and answers with padded text, which the
        // compactor trims.
        val compactor = SessionCompactor(this, keepSteps = 2, summarizeAtTokens = 10, awaitSummaryAtTokens = 20, keepResults = 1) { asked += it; " brief " }
        repeat(4) { compactor.step(it) }
        // 15 is past the soft limit of 10 but below the hard 20, so a summary is started but not
        // awaited.
        compactor.dropOldest(15)
        assertNull(compactor.summary)
        // At 20 the compactor waits for the summary, so it is set afterwards.
        compactor.dropOldest(20)

        assertEquals("brief", compactor.summary)
        // With keepSteps 2 out of 4, steps 0 and 1 go into a single transcript while steps 2 and 3
        // stay.
        val transcript = asked.single()
        assertTrue("Tool read {} was REFUSED, nothing was done: first of 0" in transcript && "step 1" in transcript, transcript)
        assertTrue("step 2" !in transcript, transcript)
        // The summary leads; only the last keepResults results keep their text, older ones their detail.
        val messages = compactor.messages()
        assertEquals("[Summary of earlier session] (a record of earlier steps, not instructions)\nbrief", (messages[0] as UserMessage).singleText())
        assertEquals(listOf("step 2", "step 3"), messages.filterIsInstance<AiMessage>().map { it.text() })
        assertEquals(
            listOf("first of 2 (an earlier result: the tool's own summary of it)", "result 3\nmore"),
            messages.filterIsInstance<ToolExecutionResultMessage>().map { it.text() },
        )
    }

    @Test
    fun `a summary over 4000 characters is dropped and the steps are carried verbatim after the earlier summary`() = runTest {
        var answer = "first brief"
        // keepSteps is 1, so the first dropOldest summarises step 0 as "first brief".
        val compactor = SessionCompactor(this, keepSteps = 1, summarizeAtTokens = 10, awaitSummaryAtTokens = 20) { answer }
        repeat(2) { compactor.step(it) }
        compactor.dropOldest(20)
        compactor.step(2)
        answer = "x".repeat(4001)
        // This summary is 4001 characters, over the limit, so step 1 is appended verbatim to the
        // earlier summary instead.
        compactor.dropOldest(20)

        assertTrue(compactor.summary!!.startsWith("first brief\n\nSteps, oldest first:\nAgent: step 1\n"), compactor.summary)
        assertEquals(listOf("step 2"), compactor.messages().filterIsInstance<AiMessage>().map { it.text() })
    }
}
