/*
 * Drives one AiRouter, built from an environment map, through a sequence of calls to an ACP agent
 * that is found through a PATH with stubs/bin first, once per CSV row. The same router and ledger
 * serve every step in order: an image request refused before any work folder exists, a plain ask,
 * a streamed tool call, a streamed reply that is cut short, a stopped stream and a sign-in
 * failure. Every call passes turn-1, so the last assertion can count the ledger rows these calls
 * left under that turn.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

/** Chat through an ACP agent's stand-in (stubs/bin first on the PATH), as the router builds it. */
class AcpChatTest {
    /**
     * JUnit makes a new folder for each test instance, so each CSV row gets its own usage database
     * and work folder.
     */
    @TempDir lateinit var dir: Path
    /**
     * router() assigns this, so it holds the ledger of the router built last, which the final
     * assertion reads.
     */
    private lateinit var ledger: UsageLedger

    private fun router(provider: String, model: String): AiRouter {
        // The same map goes to AiSettings.fromEnvironment and to AiRouter, so the agent process
        // sees this PATH; joining it with ':' assumes a Unix-like PATH.
        val env = mapOf(
            "PATH" to Path.of("stubs/bin").toAbsolutePath().toString() + ":" + System.getenv("PATH"),
            "WTFCODE_AI_PROVIDER" to provider,
            "WTFCODE_AI_MODEL" to model,
            "STANDIN_MODELS" to "model-a,model-b",
        )
        ledger = UsageLedger(SqliteDatabase(dir.resolve("usage.db")), PricingTable(), UsageReporter.DEFAULT)
        return AiRouter(AiSettings.fromEnvironment(env), ledger, dir.resolve("work"), env)
    }


    /**
     * Columns are the provider, the model asked for, the model name the reply must report and the
     * command the sign-in error must name; the first row asks for default and expects model-a.
     */
    @ParameterizedTest
    @CsvSource("cursor-cli, default, model-a, cursor-agent login", "copilot-cli, model-b, model-b, copilot")
    fun `ask, stream, tool call, cut, stop and failures through an ACP agent`(
        provider: String, model: String, reported: String, signIn: String,
    ) = runBlocking {
        val router = router(provider, model)
        val image = ChatRequest.builder().messages(
            UserMessage.from(TextContent.from("look"), ImageContent.from("aGk=", "image/png")),
        ).build()
        // A prompt with an image is refused with AI_MEDIA_UNSUPPORTED before a session starts,
        // which the absent work folder then confirms.
        val media = assertThrows<AiException> { router.ask("test", image, "turn-1") }
        assertEquals("AI_MEDIA_UNSUPPORTED", media.code)
        assertFalse(Files.exists(dir.resolve("work")), "no session was started")

        // The agent asks for a permission on every prompt; the answer lets the turn go on.
        val answer = router.ask("test", chatRequest("hello there\nread a.txt"), "turn-1")
        assertEquals("Echo: hello there\nread a.txt", answer.aiMessage().text())
        assertEquals(FinishReason.STOP, answer.finishReason())
        // Output tokens are counted by words: Echo:, hello, there, read and a.txt make 5. The
        // input count is larger than that, since the prompt holds more than the user's text.
        assertEquals(reported, answer.metadata().modelName())
        assertEquals(5, answer.tokenUsage().outputTokenCount())
        assertTrue(answer.tokenUsage().inputTokenCount() > 5)

        val pieces = mutableListOf<String>()
        // With tools offered, the call line becomes a tool request, and the spaced JSON {"path":
        // "a.txt"} comes back compacted as {"path":"a.txt"}.
        val call = router.askStreaming("test", chatRequest("call read_file {\"path\": \"a.txt\"}", tools = true), "turn-1", { false }) {
            pieces += it
        }
        assertEquals(FinishReason.TOOL_EXECUTION, call.finishReason())
        val request = call.aiMessage().toolExecutionRequests().single()
        assertEquals("read_file" to """{"path":"a.txt"}""", request.name() to request.arguments())
        // The tool block must stay out of every streamed piece while the call is still read from
        // the full reply.
        assertFalse(pieces.joinToString("").contains("tool_calls"), pieces.toString())

        pieces.clear()
        // A prompt ending in cut gives a LENGTH finish; the reply must arrive in more than one
        // piece, and the pieces joined must equal the final text.
        val cut = router.askStreaming("test", chatRequest("one two three\ncut"), "turn-1", { false }) { pieces += it }
        assertEquals(FinishReason.LENGTH, cut.finishReason())
        assertTrue(pieces.size > 1, pieces.toString())
        assertEquals(cut.aiMessage().text(), pieces.joinToString(""))

        // isCancelled returns true from the start, so the stream ends with AI_STOPPED.
        val stopped = assertThrows<AiException> { router.askStreaming("test", chatRequest("hello"), "turn-1", { true }) { } }
        assertEquals("AI_STOPPED", stopped.code)

        // The fail auth prompt makes the call fail with AI_PROVIDER_AUTH, and its message names
        // the sign-in command from the CSV row.
        val auth = assertThrows<AiException> { router.ask("test", chatRequest("fail auth"), "turn-1") }
        assertEquals("AI_PROVIDER_AUTH", auth.code)
        assertTrue(auth.message.contains("Run `$signIn`"), auth.message)
        // A ledger row per call but the stopped one, under the caller's caption and turn.
        assertEquals(List(5) { "test" }, ledger.findByTurnId("turn-1").map { it.purpose })
    }
}
