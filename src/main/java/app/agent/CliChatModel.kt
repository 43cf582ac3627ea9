/*
 * Adapts a local CLI agent to the chat-model interface. Each call first picks a gate priority from
 * the coroutine context. It then hands ChatCallRunner the prompt size, a send wrapper that holds a
 * CliGate permit at that priority, and a stream function that runs one ACP session. Inside that
 * session the request is flattened to system text plus a prompt, and the reply text is parsed back
 * into tool requests and a ChatResponse. The agent spec is looked up at construction, so an
 * unknown provider fails as AI_PROVIDER_UNKNOWN before any call is made.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.provider.acp.AcpAgentSpec
import com.altatix.ai.provider.cli.CliGate
import com.altatix.ai.usage.PromptSize
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.coroutines.coroutineContext

/**
 * Talks to a local CLI agent through the Agent Client Protocol. Tool calls travel as
 * prompt tags, so the agent loop's tool protocol works unchanged.
 */
class CliChatModel(
    override val settings: AiSettings,
    ledger: UsageLedger,
    private val workDir: Path,
    private val env: Map<String, String> = System.getenv(),
) : SuspendingChatModel {

    /** The CLI agent behind `settings.provider`. */
    private val agentSpec: AcpAgentSpec =
        AcpAgentRegistry.byChatProvider[settings.provider] ?: throw AiException(
            "AI_PROVIDER_UNKNOWN", "${settings.provider} is not an agent this app can ask.",
        )

    /**
     * Shared by both failure paths in toProviderError: the dedicated auth message and the generic
     * mapper.
     */
    private val signInHint = "Run `${agentSpec.signInCommand}` in a terminal once to sign in."

    /**
     * Failures surfacing through the runner are converted by toProviderError, so callers see
     * AiException codes.
     */
    private val runner = ChatCallRunner(
        recorder = ledger,
        modelPrefix = "${settings.provider}/",
        providerName = settings.provider,
        errorMapper = ::toProviderError,
    )

    /**
     * Taken once by provider name; every call in runCli waits for a permit from this gate.
     */
    private val gate = CliGate.forKey(settings.provider)

    override val status: AiStatus
        get() = AiStatus(
            settings.available, agentSpec.label,
            settings.model, settings.keySource, true, settings.lightModel,
        )

    /**
     * Provider checks use the main model, carry no turn id and do not stream.
     */
    override suspend fun chat(request: ChatRequest): ChatResponse =
        runCli("provider-check", request, null, settings.model, null)

    /**
     * Background asks prefer lightModel and fall back to model only when lightModel is null.
     */
    override suspend fun ask(caption: String, request: ChatRequest, turnId: String?): ChatResponse =
        runCli(caption, request, turnId, settings.lightModel ?: settings.model, null)

    /**
     * Streaming always uses the main model and forwards isCancelled down to the ACP session.
     */
    override suspend fun askStreaming(
        caption: String, request: ChatRequest, turnId: String?,
        isCancelled: () -> Boolean, onChunk: ((String) -> Unit)?,
    ): ChatResponse = runCli(caption, request, turnId, settings.model, onChunk, isCancelled)

    /**
     * Run one CLI call through the [ChatCallRunner] pipeline. The gate priority is read
     * from the coroutine context: a housekeeping marker gives
     * [CliGate.Priority.HOUSEKEEPING], a [BatchElement] gives [CliGate.Priority.BATCH],
     * and anything else is [CliGate.Priority.INTERACTIVE].
     */
    private suspend fun runCli(
        caption: String, request: ChatRequest, turnId: String?, model: String,
        onChunk: ((String) -> Unit)?, isCancelled: () -> Boolean = { false },
    ): ChatResponse {
        // Checked first, so a missing CLI fails as AI_OFF before the gate or any process is
        // touched.
        val path = settings.cliPath ?: throw AiException(
            "AI_OFF", "${agentSpec.label} was not found on this machine. ${agentSpec.install}",
        )
        val context = coroutineContext
        // Order matters: if both markers are present, housekeeping wins over batch.
        val priority = when {
            context[MarkerContext] != null -> CliGate.Priority.HOUSEKEEPING
            context[BatchElement.Key] != null -> CliGate.Priority.BATCH
            else -> CliGate.Priority.INTERACTIVE
        }
        // The size is measured from the whole request before it is flattened for the CLI.
        return runner.chat(
            caption, turnId, model,
            onToken = onChunk,
            size = PromptSize.measure(request),
            send = { call -> gate.withPermit(priority, call) },
            stream = { notice -> runAcp(path, request, model, isCancelled, notice) },
        )
    }

    /**
     * Runs the agent off the caller's thread. The request's tool definitions travel as
     * prompt tags and any tool requests in the reply are parsed back out. Streamed text
     * goes through a [ToolTags.TagStreamer] so tool tags are scrubbed before it reaches
     * [onChunk].
     */
    private suspend fun runAcp(
        path: String, request: ChatRequest, model: String,
        isCancelled: () -> Boolean,
        onChunk: ((String) -> Unit)?,
    ): ChatResponse {
        val flat = ToolTags.flatten(request)
        // Rejected before any process starts, since only text is passed to the agent.
        if (flat.media.isNotEmpty()) throw AiException(
            "AI_MEDIA_UNSUPPORTED",
            "${agentSpec.label} takes text only here. Use the Agent tab for files, or choose a provider that reads them.",
        )
        // With no onChunk this stays null, so onText discards streamed text.
        val streamer = onChunk?.let { ToolTags.TagStreamer(it) }
        // The blocking session runs on the IO pool; cancelling the coroutine interrupts that
        // thread.
        val answer = runInterruptible(Dispatchers.IO) {
            Files.createDirectories(workDir)
            // For a 60-second configured timeout, the session gets 90 seconds, given in
            // nanoseconds.
            AcpSession(
                command = listOf(path) + agentSpec.acpArgs,
                cwd = workDir, env = env,
                // 30 seconds beyond the configured timeout.
                timeoutNanos = settings.timeout.plusSeconds(30).toNanos(),
                onText = { streamer?.feed(it) },
            ).ask(flat.system, flat.prompt, model, isCancelled)
        }
        // Runs after the session returns, so anything the streamer still buffers is released.
        streamer?.flush()
        // Tool requests come from the complete reply text, independent of what was streamed.
        val parsed = ToolTags.parseReply(answer.text)
        // Blank text becomes null, so a reply that only requests tools carries no empty text.
        return ChatResponse.builder()
            .aiMessage(
                AiMessage.builder()
                    .text(parsed.text.ifBlank { null })
                    .toolExecutionRequests(parsed.requests)
                    .build(),
            )
            .tokenUsage(TimedTokenUsage(answer.input.toInt(), answer.output.toInt(), answer.cached))
            .finishReason(
                when {
                    // Checked first: a cut-off reply reports LENGTH even when tool requests were
                    // parsed.
                    answer.cut -> FinishReason.LENGTH
                    parsed.requests.isNotEmpty() -> FinishReason.TOOL_EXECUTION
                    else -> FinishReason.STOP
                },
            )
            .modelName(answer.model ?: model)
            .build()
    }

    /**
     * Auth-required RPC errors get their own code; everything else goes to the shared mapper.
     */
    private fun toProviderError(t: Throwable): AiException =
        if (t is AcpRpcException && t.isAuthRequired()) {
            AiException(
                "AI_PROVIDER_AUTH",
                "${agentSpec.label} is not signed in. $signInHint",
            )
        } else {
            ProviderErrorMapper.toProviderError(agentSpec.label, signInHint, t)
        }
}
