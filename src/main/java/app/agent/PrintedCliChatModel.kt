package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.provider.cli.CliGate
import com.altatix.ai.usage.PromptSize
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * [SuspendingChatModel] that runs chat requests through a provider's command-line client.
 */
internal class PrintedCliChatModel(
    override val settings: AiSettings,
    usage: UsageLedger,
    /** Working directory for the CLI and for its system-prompt files. */
    private val workDir: Path,
    /** Environment passed to the provider's login check. */
    private val env: Map<String, String> = System.getenv(),
) : SuspendingChatModel {

    private val profile = ProviderBase.forId(settings.provider)
    private val runner = ChatCallRunner(
        usage,
        modelPrefix = "${settings.provider}/",
        providerName = settings.provider,
        errorMapper = profile::toError,
    )
    private val processor = CliRunner(profile.extendTimeout(settings.timeout))
    private val gate = CliGate.forKey(settings.provider)

    override val status: AiStatus
        get() = AiStatus(
            available = settings.available,
            provider = profile.name,
            model = settings.model,
            keySource = settings.keySource,
            priced = true,
            lightModel = settings.lightModel,
        )

    /**
     * This uses the main model and its thinking setting under a fixed caption, with no turn id
     * and no streaming.
     */
    override suspend fun chat(request: ChatRequest): ChatResponse =
        runChat("provider-check", request, null, settings.model, settings.thinking, isCancelled = { false })

    /**
     * Tries the light model with low thinking first, when one is configured,
     * then falls back to the main model.
     */
    override suspend fun ask(
        caption: String,
        request: ChatRequest,
        turnId: String?,
    ): ChatResponse {
        val light = settings.lightModel
        if (light != null) {
            try {
                return runChat(caption, request, turnId, light, "low", isCancelled = { false }, onChunk = null)
            } catch (e: AiException) {
                // A failed light-model call falls through to the main model below.
            }
        }
        return runChat(caption, request, turnId, settings.model, settings.thinking, isCancelled = { false }, onChunk = null)
    }

    override suspend fun askStreaming(
        caption: String,
        request: ChatRequest,
        turnId: String?,
        isCancelled: () -> Boolean,
        onChunk: ((String) -> Unit)?,
    ): ChatResponse = runChat(caption, request, turnId, settings.model, settings.thinking, isCancelled, onChunk)

    private suspend fun runChat(
        caption: String,
        request: ChatRequest,
        turnId: String?,
        model: String,
        thinking: String,
        isCancelled: () -> Boolean,
        onChunk: ((String) -> Unit)? = null,
    ): ChatResponse {
        // A missing CLI path fails before the login check is run.
        val cli = settings.cliPath ?: throw AiException("AI_OFF", "${profile.name} was not found on this machine. ${profile.installHint}")
        // The provider's login check may block, so it runs on the IO dispatcher;
        // a non-null result is the message to report.
        runInterruptible(Dispatchers.IO) { profile.signInProblem(env) }
            ?.let { throw AiException("AI_PROVIDER_AUTH", it) }
        // Gate priority follows the markers present in the coroutine context.
        val priority = when {
            // Housekeeping is checked first, so a context that carries both markers gets
            // housekeeping priority, not batch.
            coroutineContext[MarkerContext] != null -> CliGate.Priority.HOUSEKEEPING
            coroutineContext[BatchElement] != null -> CliGate.Priority.BATCH
            else -> CliGate.Priority.INTERACTIVE
        }
        val size = PromptSize.measure(request)
        return runner.chat(
            purpose = caption,
            turnId = turnId,
            model = model,
            onToken = onChunk,
            size = size,
            thinking = thinking,
            send = { gate.withPermit(priority, it) },
            stream = { streaming -> runCliChat(cli, request, model, thinking, isCancelled, streaming) },
        )
    }

    private suspend fun runCliChat(
        cli: String,
        request: ChatRequest,
        model: String,
        thinking: String,
        isCancelled: () -> Boolean,
        onChunk: ((String) -> Unit)?,
    ): ChatResponse {
        val grant = coroutineContext[FolderReadContext]
        // A granted folder is used only when the loader agrees to read it; otherwise the run
        // starts fresh in workDir.
        val folder = grant?.takeIf { runInterruptible(Dispatchers.IO) { AgentInstructionLoader.shouldRead(settings, it.path) } }
        // A usable folder changes how the request is flattened, the arguments, the prompt and the
        // system-prompt file.
        val folderGranted = folder != null
        val flat = ToolTags.flatten(request, folderGranted = folderGranted)
        // Media is rejected before any file is written or any process is started.
        if (flat.media.isNotEmpty()) {
            throw AiException(
                "AI_MEDIA_UNSUPPORTED",
                "This CLI chat integration accepts extracted text only. Use agent chat for file attachments, or choose a model provider that supports this media.",
            )
        }
        // This is a var because a "said" read in the parser callback swaps in a fresh streamer,
        // and later deltas must reach the new one.
        var streamer: ToolTags.TagStreamer? = onChunk?.let { ToolTags.TagStreamer(it) }

        val retryNotifier = coroutineContext[RetryNotifier]?.callback
        val parser = profile.newParser(
            onDelta = { streamer?.feed(it) },
            onFolderRead = { read ->
                if (read.kind == "said") {
                    // A "said" read restarts the streamer; earlier text triggers the retry hook.
                    if (read.text.isNotEmpty()) retryNotifier?.invoke()
                    streamer = onChunk?.let { ToolTags.TagStreamer(it) }
                }
                if (read.text.isNotEmpty()) {
                    // The read callback fires only when a folder was granted and the read carries
                    // text.
                    folder?.apply { callback(read) }
                }
            },
        )
        // Write the system prompt to a file in workDir for providers that take one.
        // This is blocking I/O → IO.
        val sysFile = if (profile.takesSystemPromptFile) runInterruptible(Dispatchers.IO) { writeSystemPromptFile(flat, folderGranted) } else null
        val cwd = folder?.path ?: workDir
        val result = try {
            val args = profile.buildArgs(cli, model, thinking, flat.system, cwd, sysFile, folderGranted)
            val prompt = profile.toPrompt(flat, folderGranted)
            val env = profile.extraEnv(sysFile)
            processor.run(args, prompt, cwd, isCancelled, env = env) { line -> applyJsonOutput(parser, line) }
        } finally {
            // Delete the system-prompt file even when the run is cancelled (NonCancellable).
            sysFile?.let { withContext(NonCancellable) { runInterruptible(Dispatchers.IO) { runCatching { Files.deleteIfExists(it) } } } }
        }
        streamer?.flush()
        // A failure the parser recorded wins over any text it read and over the exit code.
        parser.failure?.let { throw RuntimeException(it) }
        // A non-zero exit counts as failure only when nothing was streamed, so a run that streamed
        // output and then exited non-zero still returns its text.
        val failed = result.exitCode != 0 && !parser.streamed
        // On failure the text is dropped, and control falls through to the exception below, which
        // carries the exit code.
        val text = parser.readText()?.takeIf { !failed }
        if (text != null) {
            val outcome = ToolTags.parseReply(text)
            // Blank text becomes null, so a tool-call-only reply carries no text.
            val finished = outcome.text.ifBlank { null }
            return ChatResponse.builder()
                .aiMessage(
                    AiMessage.builder()
                        .text(finished)
                        .toolExecutionRequests(outcome.requests)
                        .build(),
                )
                .tokenUsage(TimedTokenUsage(parser.inputTokens.toInt(), parser.outputTokens.toInt(), parser.cachedTokens))
                .finishReason(
                    when {
                        // Truncation is checked before tool calls, so a cut-off reply that holds
                        // tool calls still reports LENGTH.
                        parser.truncated -> FinishReason.LENGTH
                        outcome.requests.isNotEmpty() -> FinishReason.TOOL_EXECUTION
                        else -> FinishReason.STOP
                    },
                )
                .modelName(parser.model ?: model)
                .build()
        }
        // Output is cut to 2000 characters to keep the message bounded.
        throw RuntimeException("exit ${result.exitCode}: ${result.output.take(2000)}")
    }

    /**
     * Writes the provider-formatted system prompt to a new file in [workDir] and
     * returns its path.
     */
    private fun writeSystemPromptFile(flat: ToolTags.Flat, folderGranted: Boolean): Path {
        // A random file name keeps concurrent runs that share workDir from overwriting each
        // other's prompts. createDirectories also creates workDir if it is missing.
        val file = Files.createDirectories(workDir).resolve("system-${UUID.randomUUID()}.md")
        val formattedPrompt = profile.formatInput(flat.system, folderGranted)
        val fallbackPrompt = "You are a helpful assistant."
        // An all-blank prompt falls back to a default one.
        Files.writeString(
            file,
            formattedPrompt.ifBlank { fallbackPrompt },
        )
        return file
    }

    private fun applyJsonOutput(parser: ModelClient, line: String) {
        // Lines that are not valid JSON, such as plain log text, are skipped silently.
        val event = runCatching { JsonSupport.mapper.readTree(line) }.getOrNull() ?: return
        parser.handleEvent(event)
    }
}
