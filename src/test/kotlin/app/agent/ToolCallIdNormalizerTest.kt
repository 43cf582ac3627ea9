/*
 * Checks that ToolCallIdNormalizer gives every tool call in an AI message a unique id, minting
 * missing ones as call_<turn>_<index>. It also checks that the message comes back unchanged when
 * nothing needs fixing.
 */
package app.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ToolCallIdNormalizerTest {
    private fun call(id: String?) = ToolExecutionRequest.builder().id(id).name("t").arguments("{}").build()

    @Test
    fun `missing ids are minted from turn and index, around the ids the model sent`() {
        val whole = AiMessage.from(listOf(call("a"), call("b")))
        // The ids are already unique, so the same instance comes back.
        assertSame(whole, ToolCallIdNormalizer.dedupeToolCallIds(whole, 3))

        val minted = ToolCallIdNormalizer.dedupeToolCallIds(AiMessage.from(listOf(call(null), call("call_3_2"), call(" "), call(""))), 3)
        // Index 0 is null and gets call_3_0; the blank at index 2 would mint call_3_2, already
        // taken, so it gets the _1 suffix; the empty id at index 3 gets call_3_3.
        assertEquals(listOf("call_3_0", "call_3_2", "call_3_2_1", "call_3_3"), minted.toolExecutionRequests().map { it.id() })
    }
}
