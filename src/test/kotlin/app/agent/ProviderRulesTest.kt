/*
 * Checks the shared rules under the chat providers: which numbers in an error text count as a
 * status code, and how command-line and API failures become coded AiException values with a retry
 * flag. It also covers how a failure chain is printed and shortened, how ChatCallRunner retries
 * and records each call in a UsageLedger, how an executable is located, and how trace contexts
 * nest. Each test builds its inputs inline. The runner test keeps its ledger in a throwaway SQLite
 * file under a temporary folder.
 */
package app.agent

import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.response.ChatResponse
import java.io.IOException
import java.net.ConnectException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules the providers rest on: error mapping, retry, executable lookup and traces. */
class ProviderRulesTest {

    @Test
    fun `a status code counts only as a standalone number`() {
        // Both a space-separated 401 and one right after a colon following a plain word count.
        assertTrue(StandaloneNumberMatcher.containsNumber("HTTP 401 Unauthorized", 401))
        assertTrue(StandaloneNumberMatcher.containsNumber("title:401", 401))
        // A disqualified first occurrence does not hide a later standalone one.
        assertTrue(StandaloneNumberMatcher.containsNumber("v401-beta, then 401", 401))
        // Each of these is rejected: the digits joined to a dot, to further digits, to letters, or
        // after a dotted name and a colon.
        for (text in listOf("1.401", "4011", "v401-beta", "repo.foo:401", "401.5")) {
            assertFalse(StandaloneNumberMatcher.containsNumber(text, 401), text)
        }
    }

    /**
     * Pairs the code with the retry flag so one assertEquals checks both.
     */
    private fun code(e: AiException) = e.code to e.retryable

    @Test
    fun `CLI failures map by category in order, without the provider's text`() {
        // Wraps each text in a plain RuntimeException, with tool name "Tool" and hint "Sign in.",
        // the shape the mapper receives for a CLI failure.
        fun map(text: String) = ProviderErrorMapper.toProviderError("Tool", "Sign in.", RuntimeException(text))
        // Auth wins over a rate limit named in the same text.
        assertEquals("AI_PROVIDER_AUTH" to false, code(map("api key missing; rate limit")))
        // The message is built only from the tool name and the hint, so "secret-token" from the
        // raw text never reaches it.
        assertEquals("Tool is not signed in. Sign in.", map("HTTP 401 secret-token").message)
        // A CLI rate limit is not retryable, unlike the unavailable and timeout cases below.
        assertEquals("AI_RATE_LIMITED" to false, code(map("error 429")))
        assertEquals("AI_MODEL_NOT_FOUND" to false, code(map("Model x not found")))
        assertEquals("AI_PROVIDER_UNAVAILABLE" to true, code(map("529 Overloaded")))
        assertEquals("AI_TIMEOUT" to true, code(map("request timed out")))
        // 4290 is not a standalone 429, so no category matches and the generic code comes back.
        assertEquals("AI_PROVIDER_ERROR" to false, code(map("error 4290")))
        val own = AiException("AI_OFF", "off")
        // A failure that is already an AiException comes back as the very same instance, not
        // rewrapped.
        assertTrue(ProviderErrorMapper.toProviderError("Tool", "", own) === own)
    }

    @Test
    fun `API failures map by the rules of each provider`() {
        // Bound reference to the companion's mapper, so each line below reads as a plain call.
        val gemini = GeminiProvider.Companion::toAiException
        assertEquals("AI_THINKING_UNSUPPORTED" to false, code(gemini(RuntimeException("400 thinking budget"))))
        // A daily quota is not retried; any other rate limit is.
        assertEquals("AI_RATE_LIMITED" to false, code(gemini(RuntimeException("quota PerDay exceeded"))))
        // The 429 sits only in the cause, so this mapper reads the chain as well; with no
        // daily-quota marker the limit is retryable.
        assertEquals("AI_RATE_LIMITED" to true, code(gemini(RuntimeException("x", RuntimeException("429")))))
        assertEquals("AI_MODEL_NOT_FOUND" to false, code(gemini(RuntimeException("404"))))
        assertEquals("AI_PROVIDER_UNAVAILABLE" to true, code(gemini(RuntimeException("503"))))

        // OpenAI reads the whole cause chain, class names included.
        assertEquals("AI_PROVIDER_AUTH" to false, code(OpenAiProvider.toError(IOException("x", RuntimeException("401")))))
        // insufficient_quota marks this rate limit as one that is not retried.
        assertEquals("AI_RATE_LIMITED" to false, code(OpenAiProvider.toError(RuntimeException("429 insufficient_quota"))))
        // A ConnectException with no message is still recognised, by its class name.
        assertEquals("AI_PROVIDER_UNAVAILABLE" to true, code(OpenAiProvider.toError(ConnectException())))
        // 418 matches none of the mapped statuses and falls to the generic code.
        assertEquals("AI_PROVIDER_ERROR" to false, code(OpenAiProvider.toError(RuntimeException("418"))))

        // The base URL and model are fixed, so only the failure varies between the checks.
        val local = { e: Throwable -> LocalAiProvider.classify(e, "http://127.0.0.1:1/v1", "m") }
        // The connect failure wins even though its text says timed out: the code is UNAVAILABLE,
        // not TIMEOUT.
        assertEquals("AI_PROVIDER_UNAVAILABLE", local(RuntimeException("x", ConnectException("timed out"))).code)
        assertEquals("AI_TOOLS_UNSUPPORTED", local(RuntimeException("m does not support tools")).code)
        assertEquals("AI_CONTEXT_TOO_LONG", local(RuntimeException("context length exceeded")).code)
    }

    @Test
    fun `a failure is formatted with its causes, transformed, and cut in the middle when long`() {
        val e = IllegalStateException("key=abc", IOException("key=abc again"))
        // Each cause adds a "caused by" line with its simple class name, and the transform runs on
        // the text, masking abc here.
        assertEquals("IllegalStateException: key=…\ncaused by IOException: key=… again", ErrorFormatter.format(e) { it.replace("abc", "…") })
        // The full text would be the 40,003 message characters plus the 18 of "RuntimeException:
        // ", 40,021 in all; both its start and its end survive the cut.
        val long = ErrorFormatter.format(RuntimeException("a".repeat(40_000) + "END")) { it }
        assertTrue(long.startsWith("RuntimeException: aaa") && long.endsWith("END"))
        // The marker names the 8,021 characters dropped from the middle; the actual length is
        // printed if the check fails.
        assertTrue("8021 characters not kept here" in long, long.length.toString())
    }

    /**
     * A successful reply carrying 5 input, 2 output and 3 cached tokens, counts later read back
     * from the ledger row.
     */
    private fun ok() = ChatResponse.builder().aiMessage(AiMessage.from("ok")).tokenUsage(TimedTokenUsage(5, 2, 3)).build()

    @Test
    fun `a retryable failure is retried once, every call leaves a row under its caption and turn`(@TempDir dir: Path) = runTest {
        // The pricing table is empty, so the checks look only at the recorded fields, not at cost.
        val ledger = UsageLedger(SqliteDatabase(dir.resolve("u.db")), PricingTable(emptyMap()), UsageReporter.DEFAULT)
        // Every failure maps to a retryable unavailable error, so retrying depends only on the
        // runner's own rules; "p/" is prefixed to model "m" on each row.
        val runner = ChatCallRunner(ledger, "p/", "prov") { AiException("AI_PROVIDER_UNAVAILABLE", "down", retryable = true) }
        var calls = 0
        // The block fails on the first call only, and the retry returns ok().
        runner.chat("title", "turn-1", "m", thinking = "low") { if (++calls == 1) error("503") else ok() }
        assertEquals(2, calls)
        // Sorting by ok puts the failed row first so the lists below line up.
        val rows = ledger.findByTurnId("turn-1").sortedBy { it.ok }
        assertEquals(listOf(false, true), rows.map { it.ok })
        assertEquals(listOf("title", "title"), rows.map { it.purpose })
        assertEquals(listOf("p/m", "p/m"), rows.map { it.model })
        assertEquals(listOf("AI_PROVIDER_UNAVAILABLE", null), rows.map { it.failure })
        assertEquals(listOf(5L, 2L, 3L, "prov", "low"), rows[1].let { listOf(it.inputTokens, it.outputTokens, it.cachedTokens, it.provider, it.thinking) })

        // A second failure is final.
        calls = 0
        // Both the first try and its single retry fail, so the exception reaches the caller after
        // exactly two calls.
        assertThrows<AiException> { runner.chat("title", "turn-2", "m") { calls++; error("503") } }
        assertEquals(2, calls)

        // Once text reached the caller, the failure is final and no longer retryable.
        calls = 0
        val streamed = assertThrows<AiException> {
            // Passing onToken gives the block a non-null sink; writing "Hel" before failing rules
            // out any retry.
            runner.chat("title", "turn-3", "m", onToken = {}) { sink -> calls++; sink!!("Hel"); error("503") }
        }
        assertEquals(1 to false, calls to streamed.retryable)

        // A stop is not recorded.
        assertThrows<AiException> { runner.chat("title", "turn-4", "m") { throw AiException("AI_STOPPED", "Stopped.") } }
        // An AI_STOPPED failure leaves no row for its turn.
        assertTrue(ledger.findByTurnId("turn-4").isEmpty())
    }

    @Test
    fun `an executable is found on PATH first, by path, or under home`(@TempDir dir: Path) {
        // Writes an empty file, creating its folders first, marks it executable and yields its
        // path.
        fun exe(path: Path) = Files.createDirectories(path.parent).let { Files.writeString(path, "") }
            .also { it.toFile().setExecutable(true) }
        val first = exe(dir.resolve("a/tool"))
        exe(dir.resolve("b/tool"))
        // Same folder but not executable, so the lookup must skip it.
        Files.writeString(dir.resolve("a/plain"), "")
        val env = mapOf("PATH" to "${dir.resolve("a")}:${dir.resolve("b")}", "HOME" to dir.toString())
        // Both a and b hold a tool, and PATH order picks the one in a.
        assertEquals(first, ExecutableFinder.findExecutable("tool", env))
        assertNull(ExecutableFinder.findExecutable("plain", env))
        // An absolute path is used as given, even with neither PATH nor HOME set.
        assertEquals(first, ExecutableFinder.findExecutable("$first", mapOf()))
        // A leading ~ expands from HOME.
        assertEquals(dir.resolve("b/tool"), ExecutableFinder.findExecutable("~/b/tool", env))
        // A path is never looked up on PATH.
        assertNull(ExecutableFinder.findExecutable("x/tool", env))
        // A blank name finds nothing.
        assertNull(ExecutableFinder.findExecutable(" ", env))
    }

    @Test
    fun `a trace scope keeps the trace id and numbers its calls`() = runBlocking {
        // withTrace fixes the trace id that the scopes inside it take.
        withTrace("turn", "t-1") {
            withScopeTrace("turn") {
                val same = kotlin.coroutines.coroutineContext[TraceContext]!!
                // A scope's numbering starts at 1.
                assertEquals("t-1" to 1, same.traceId to same.nextSequence())
                withScopeTrace("tools") {
                    val inner = kotlin.coroutines.coroutineContext[TraceContext]!!
                    // A nested scope with another name keeps the trace id but numbers from 1
                    // again.
                    assertEquals(Triple("tools", "t-1", 1), Triple(inner.scope, inner.traceId, inner.nextSequence()))
                }
                // The inner scope's numbering did not advance the outer count.
                assertEquals(2, same.nextSequence())
            }
        }
        // Outside any withTrace a scope still gets a trace id of its own.
        withScopeTrace("fresh") {
            assertNotEquals(null, kotlin.coroutines.coroutineContext[TraceContext]!!.traceId)
        }
    }
}
