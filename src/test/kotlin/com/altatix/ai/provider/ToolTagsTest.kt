/*
 * Tests ToolTags, which lets a model with no native tool calling use tools through plain text.
 * flatten turns a ChatRequest into a system text listing the tools, a prompt of tagged turns and a
 * separate media list. parseReply takes tool_calls blocks out of a reply and turns them into tool
 * requests, and TagStreamer removes the same blocks from streamed text chunk by chunk.
 * responseFormatInstruction turns a JSON schema in the request into text for the prompt.
 */
package com.altatix.ai.provider

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ResponseFormat
import dev.langchain4j.model.chat.request.ResponseFormatType
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonSchema
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ToolTagsTest {
    /**
     * One tool with a single required string property, so its rendered schema can be checked.
     */
    private val readFile = ToolSpecification.builder().name("read_file").description("Reads a file.")
        .parameters(JsonObjectSchema.builder().addStringProperty("path").required("path").build()).build()

    @Test
    fun `flatten lays out tools, turns and tool results in order and keeps media apart`() {
        val call = ToolExecutionRequest.builder().id("c1").name("read_file").arguments("""{"path":"a.txt"}""").build()
        // The image travels in the media list, not in the prompt text.
        val image = ImageContent.from("aGk=", "image/png")
        val flat = ToolTags.flatten(
            ChatRequest.builder().toolSpecifications(readFile).messages(
                SystemMessage.from("Be brief."),
                UserMessage.from(TextContent.from("look"), image),
                AiMessage.from("Reading.", listOf(call)),
                ToolExecutionResultMessage.from(call, "hello"),
            ).build(),
        )
        // The system message comes first, then a Tools section.
        assertTrue(flat.system.startsWith("Be brief.\n\n# Tools"), flat.system)
        // Each tool becomes a tag holding its name, description and JSON schema.
        assertTrue(flat.system.contains("<tool name=\"read_file\">\nReads a file.\nArguments (JSON schema): {"), flat.system)
        assertTrue(flat.system.contains("\"required\":[\"path\"]"), flat.system)
        // The system text stays out of the prompt; calls inside the assistant turn form a JSON
        // array with arguments as an object, and the result tag carries the call id and tool name.
        assertEquals(
            "<user>\nlook\n</user>\n\n<assistant>\nReading.\n<tool_calls>\n" +
                """[{"id":"c1","name":"read_file","arguments":{"path":"a.txt"}}]""" +
                "\n</tool_calls>\n</assistant>\n\n<tool_result id=\"c1\" name=\"read_file\">\nhello\n</tool_result>",
            flat.prompt,
        )
        assertEquals(listOf(image), flat.media)
    }

    @Test
    fun `parseReply takes every block out and reads its calls`() {
        val reply = ToolTags.parseReply(
            "Let me look.\n<tool_calls>\n```json\n[{\"name\":\"read_file\",\"arguments\":{\"path\":\"a\"}}," +
                "{\"name\":\"grep\",\"arguments\":\"{\\\"q\\\":1}\"}]\n```\n</tool_calls>",
        )
        // Removing the block leaves only the text before it, trimmed.
        assertEquals("Let me look.", reply.text)
        // A call with no id is accepted, the json code fence is stripped, and arguments given as
        // an object or as a JSON string both come out as a JSON string.
        assertEquals(listOf("read_file" to """{"path":"a"}""", "grep" to """{"q":1}"""), reply.requests.map { it.name() to it.arguments() })

        // Not JSON, a call without a name, a block left open: each block is one unreadable call.
        for (bad in listOf("<tool_calls>[{name: x}]</tool_calls>", "<tool_calls>[{\"arguments\":{}}]</tool_calls>", "a <tool_calls>[{\"name\":")) {
            val parsed = ToolTags.parseReply(bad)
            assertEquals(listOf("unreadable_tool_call"), parsed.requests.map { it.name() }, bad)
        }
        // A lone < that opens no tool_calls tag stays as text, with no calls.
        val plain = ToolTags.parseReply("no calls < here")
        assertEquals("no calls < here", plain.text)
        assertTrue(plain.requests.isEmpty())
    }

    @Test
    fun `TagStreamer holds the block back across chunk boundaries`() {
        val out = StringBuilder()
        val streamer = ToolTags.TagStreamer { out.append(it) }
        // The opening tag arrives split across chunks, and the block spans three of them.
        listOf("Hi <", "tool_ca", "lls>[{\"name\":", "\"x\"}]</tool_", "calls> bye <to").forEach(streamer::feed)
        // Text on either side of the block passes through, while the trailing "<to" is held back
        // because it could begin a tag.
        assertEquals("Hi  bye ", out.toString())
        streamer.flush()
        // flush writes out the held prefix once no more text will come.
        assertEquals("Hi  bye <to", out.toString())

        val cut = StringBuilder()
        ToolTags.TagStreamer { cut.append(it) }.apply { feed("a<tool_calls>[{\"na"); flush() }
        // A block still open at flush is dropped, not written.
        assertEquals("a", cut.toString())
    }

    @Test
    fun `responseFormatInstruction asks for the schema only when the request has one`() {
        val ask = ChatRequest.builder().messages(UserMessage.from("q"))
        // Neither a missing response format nor TEXT gives an instruction.
        assertNull(ToolTags.responseFormatInstruction(ask.build()))
        assertNull(ToolTags.responseFormatInstruction(ask.responseFormat(ResponseFormat.TEXT).build()))
        val schema = JsonSchema.builder().name("answer")
            .rootElement(JsonObjectSchema.builder().addIntegerProperty("n").build()).build()
        val format = ResponseFormat.builder().type(ResponseFormatType.JSON).jsonSchema(schema).build()
        val text = ToolTags.responseFormatInstruction(ask.responseFormat(format).build())!!
        // The instruction mentions JSON and contains the schema's properties rendered as JSON.
        assertTrue(text.contains("JSON") && text.contains("\"n\":{\"type\":\"integer\"}"), text)
    }
}
