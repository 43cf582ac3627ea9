/*
 * Sends chat requests to a model on a local OpenAI-compatible server through a langchain4j
 * streaming model, and runs each call through a ChatCallRunner built on the usage ledger. The
 * chat, ask and askStreaming entry points all go through runChat, which checks availability and
 * then runs the blocking exchange on the IO dispatcher. That exchange offers tools natively first
 * and switches to a text tool protocol from ToolTags once the model rejects them, recording the
 * switch in a shared volatile flag. Streamed chunks reach the caller through a TagStreamer, and
 * replies are parsed by ToolTags. The companion holds the URL check, model listing and error
 * classification.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ModelChoice
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.usage.PromptSize
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import dev.langchain4j.model.output.FinishReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * A model running on this machine, reached through the OpenAI-compatible endpoint that Ollama and
 * LM Studio expose.
 *
 * Whether a model takes tools depends on which model is loaded, so tools are offered first and,
 * once a model turns them down, asked for in text instead.
 */
class LocalAiProvider(
  override val settings: AiSettings,
  ledger: UsageLedger,
) : SuspendingChatModel {

  /** The configured endpoint, or Ollama's default when none is set. */
  private val baseUrl: String = settings.endpoint ?: DEFAULT_URL

  /**
   * Failures from the exchange reach callers through toAiException, so the user sees the classify
   * codes and not raw client exceptions.
   */
  private val runner = ChatCallRunner(
    ledger, modelPrefix = "local/", providerName = "local", errorMapper = ::toAiException,
  )

  /**
   * Set the first time a model turns out not to take tools, so later turns ask for them in text
   * straight away.
   */
  @Volatile private var toolsUnsupported = false

  /**
   * Built on the first send and reused for the life of this provider, so the endpoint, model name,
   * token cap and timeout are read from settings only once.
   */
  private val streamingModel: StreamingChatModel by lazy { buildModel() }

  override val status: AiStatus
    get() = AiStatus(
      available = settings.available,
      provider = "Local",
      model = settings.model,
      keySource = settings.keySource,
      priced = true,
      lightModel = settings.lightModel,
    )

  /**
   * A plain chat uses the fixed caption "provider-check", does not stream and cannot be cancelled.
   */
  override suspend fun chat(request: ChatRequest): ChatResponse =
    runChat("provider-check", request, onText = null, isCancelled = { false }, turnId = null)

  override suspend fun ask(caption: String, request: ChatRequest, turnId: String?): ChatResponse =
    runChat(caption, request, onText = null, isCancelled = { false }, turnId)

  override suspend fun askStreaming(
    caption: String,
    request: ChatRequest,
    turnId: String?,
    isCancelled: () -> Boolean,
    onText: ((String) -> Unit)?,
  ): ChatResponse = runChat(caption, request, onText, isCancelled, turnId)

  override fun withModelChoice(choice: ModelChoice): ChatModel = super.withModelChoice(choice)

  private suspend fun runChat(
    caption: String,
    request: ChatRequest,
    onText: ((String) -> Unit)?,
    isCancelled: () -> Boolean,
    turnId: String?,
  ): ChatResponse {
    // Checked before anything else, so an unavailable provider makes no network call and hands
    // nothing to the runner.
    if (!settings.available) {
      throw AiException(
        "AI_OFF",
        "Pick an installed model for the local runtime in the app's AI settings.",
      )
    }
    // The prompt size is measured from the request before sending. The runner supplies the sink
    // that receives text chunks. runInterruptible lets coroutine cancellation interrupt the
    // blocking wait on the IO thread.
    return runner.chat(
      caption,
      turnId,
      settings.model,
      onToken = onText,
      size = PromptSize.measure(request),
    ) { sink ->
      runInterruptible(Dispatchers.IO) { chatWithToolFallback(request, isCancelled, sink) }
    }
  }

  /**
   * Without tools, any failure is rethrown unchanged. With tools, only an error that
   * isToolUnsupported recognises triggers the text fallback, and the request is then sent a second
   * time in text form.
   */
  private fun chatWithToolFallback(
    request: ChatRequest,
    isCancelled: () -> Boolean,
    onText: ((String) -> Unit)?,
  ): ChatResponse {
    val wantsTools = !request.toolSpecifications().isNullOrEmpty()
    // The flag only matters when the request carries tool specifications, so a tool-less request
    // always uses the native path.
    if (toolsUnsupported && wantsTools) return chatWithTextTools(request, isCancelled, onText)
    return try {
      chatWithToolTags(request, isCancelled, onText)
    } catch (e: Exception) {
      if (!wantsTools || !isToolUnsupported(e)) throw e
      System.err.println("AI: ${settings.model} does not take tools; asking for them in text instead.")
      // Set before the retry and never cleared in this class. From then on, every tool-carrying
      // request on this provider skips the native attempt.
      toolsUnsupported = true
      chatWithTextTools(request, isCancelled, onText)
    }
  }

  /**
   * When ToolTags supplies a response-format instruction, the request is rebuilt with its response
   * format cleared. All of its system messages are merged into one, with the instruction appended,
   * and placed first.
   */
  private fun chatWithToolTags(
    request: ChatRequest,
    isCancelled: () -> Boolean,
    onText: ((String) -> Unit)?,
  ): ChatResponse {
    val instruction = ToolTags.responseFormatInstruction(request)
    val wired = if (instruction == null) request else {
      val messages = request.messages()
      val system = messages.filterIsInstance<SystemMessage>().joinToString("\n\n") { it.text() }
      // Blank parts are dropped, so a request with no system text gets just the instruction
      // instead of one that starts with a blank separator. System "A" plus instruction "B" gives
      // "A\n\nB".
      val combined = listOf(system, instruction).filter { it.isNotBlank() }.joinToString("\n\n")
      request.toBuilder()
        .responseFormat(null)
        .messages(listOf(SystemMessage.from(combined)) + messages.filterNot { it is SystemMessage })
        .build()
    }
    val streamer = onText?.let { ToolTags.TagStreamer(it) }
    val response = sendStreaming(wired, isCancelled) { streamer?.feed(it) }
    // Flushed after the stream ends so any text the streamer still holds reaches the callback.
    streamer?.flush()
    // Only the message text is replaced, by the text part of ToolTags.parseReply. A reply that is
    // blank after parsing becomes null.
    val text = response.aiMessage().text()?.let { ToolTags.parseReply(it).text }?.takeIf { it.isNotBlank() }
    return ChatResponse.Builder(response)
      .aiMessage(response.aiMessage().toBuilder().text(text).build())
      .build()
  }

  /**
   * No tool specifications are sent on this path. The whole request is flattened into one system
   * message and one user message, and tool calls are recovered by parsing the reply text.
   */
  private fun chatWithTextTools(
    request: ChatRequest,
    isCancelled: () -> Boolean,
    onText: ((String) -> Unit)?,
  ): ChatResponse {
    val flat = ToolTags.flatten(request)
    val streamer = onText?.let { ToolTags.TagStreamer(it) }
    val response = sendStreaming(
      ChatRequest.builder()
        .messages(listOf(
          SystemMessage.from(flat.system.ifBlank { "You are a helpful assistant." }),
          UserMessage.from(listOf(TextContent.from(flat.prompt)) + flat.media),
        ))
        .build(),
      isCancelled,
    ) { streamer?.feed(it) }
    streamer?.flush()
    val parsed = ToolTags.parseReply(response.aiMessage().text().orEmpty())
    // The response is rebuilt around the parsed reply, keeping the stream's token usage and model
    // name.
    return ChatResponse.builder()
      .aiMessage(
        AiMessage.builder()
          .text(parsed.text.ifBlank { null })
          .toolExecutionRequests(parsed.requests)
          .build(),
      )
      .finishReason(if (parsed.requests.isNotEmpty()) FinishReason.TOOL_EXECUTION else response.finishReason())
      .tokenUsage(response.tokenUsage())
      .modelName(response.modelName())
      .build()
  }

  /**
   * The wait allows 30 seconds beyond the configured timeout before timeoutError is raised. A 120
   * s setting waits 150 s.
   */
  private fun sendStreaming(
    request: ChatRequest,
    isCancelled: () -> Boolean,
    onText: (String) -> Unit,
  ): ChatResponse = ChatStreamWaiter.awaitResponse(
    startStream = { handler -> startChat(request, handler) },
    timeout = settings.timeout.plusSeconds(30),
    timeoutError = { timeoutError() },
    isStopped = isCancelled,
    onChunk = onText,
  )

  private fun startChat(request: ChatRequest, handler: StreamingChatResponseHandler) {
    streamingModel.chat(request, handler)
  }

  private fun toAiException(error: Throwable): AiException = classify(error, baseUrl, settings.model)

  private fun timeoutError() = AiException(
    "AI_TIMEOUT",
    "The local model stopped responding for ${settings.timeout.seconds} s. Try again.",
    retryable = true,
  )

  /**
   * returnThinking(true) asks the model to return thinking content along with the answer.
   */
  private fun buildModel(): OpenAiStreamingChatModel =
    OpenAiStreamingChatModel.builder()
      .baseUrl(baseUrl)
      .apiKey("local")
      .modelName(settings.model)
      .maxTokens(settings.maxOutputTokens)
      .timeout(settings.timeout)
      .returnThinking(true)
      .build()

  companion object Support {

    /** Ollama's default. LM Studio's is http://127.0.0.1:1234/v1. */
    private const val DEFAULT_URL = "http://127.0.0.1:11434/v1"

    /** One client for every models query, created on first use. */
    private val httpClient: HttpClient by lazy {
      // The 2 s connect timeout covers only opening the connection. Each request in listModels
      // sets its own overall timeout.
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
    }

    /**
     * Turns what someone typed into the root of an OpenAI-compatible endpoint.
     *
     * An address with no scheme (such as `localhost:11434`) gets `http://`, and an empty path
     * becomes `/v1`. A remote host is refused unless WTFCODE_AI_LOCAL_ALLOW_REMOTE in [env] is
     * `true`, so code stays on this machine.
     */
    fun normalizeUrl(raw: String?, env: Map<String, String>): String {
      // A null or blank entry falls back to the default endpoint instead of failing.
      val trimmed = raw?.trim()?.takeIf { it.isNotBlank() } ?: return DEFAULT_URL
      val url = runCatching { URI(if ("://" in trimmed) trimmed else "http://$trimmed") }.getOrNull()
      if (url == null || url.scheme !in listOf("http", "https") || url.host.isNullOrBlank()) {
        throw AiException(
          "AI_SETTING_INVALID",
          "That is not a URL. Ollama listens at http://127.0.0.1:11434/v1, LM Studio at http://127.0.0.1:1234/v1.",
        )
      }
      val host = url.host.lowercase()
      // Brackets are stripped so that "[::1]" matches "::1". Any other name or address counts as
      // remote.
      val local = host.trim('[', ']') in setOf("localhost", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1")
      // The override compares case-insensitively, so "TRUE" allows remote hosts but "1" or "yes"
      // does not.
      if (!local && env["WTFCODE_AI_LOCAL_ALLOW_REMOTE"]?.lowercase() != "true") {
        throw AiException(
          "AI_SETTING_INVALID",
          "The local model must run on this machine (localhost or 127.0.0.1), so code never leaves it. " +
            "Set WTFCODE_AI_LOCAL_ALLOW_REMOTE=true to use another host on purpose.",
        )
      }
      // Trailing slashes are removed, so "/v1/" gives "/v1" and "/api/" keeps "/api". The query
      // and fragment are not carried into the result.
      val path = url.path.orEmpty().trimEnd('/')
      val rooted = if (path.isBlank()) "/v1" else path
      // An IPv6 host goes back in brackets, followed by the port when one was given.
      val authority = buildString {
        // The bracket check keeps an already bracketed IPv6 host from being wrapped twice.
        append(if (":" in url.host && !url.host.startsWith("[")) "[${url.host}]" else url.host)
        if (url.port > 0) append(":").append(url.port)
      }
      return "${url.scheme}://$authority$rooted"
    }

    /**
     * The models an OpenAI-compatible server says it can run (`GET /models`), sorted.
     *
     * A server that does not answer throws; one that answers but lists nothing gives an empty list.
     */
    fun listModels(baseUrl: String, timeout: Duration = Duration.ofSeconds(3)): List<String> {
      // Every exception from send, including a timeout, becomes the same not-answering error.
      val response = try {
        httpClient.send(
          HttpRequest.newBuilder(URI("$baseUrl/models")).timeout(timeout).GET().build(),
          HttpResponse.BodyHandlers.ofString(),
        )
      } catch (e: Exception) {
        throw AiException(
          "AI_PROVIDER_UNAVAILABLE",
          "Nothing answered at $baseUrl. Start Ollama (`ollama serve`) or LM Studio's server, then try again.",
        )
      }
      if (response.statusCode() !in 200..299) {
        throw AiException(
          "AI_PROVIDER_ERROR",
          "$baseUrl answered ${response.statusCode()} when asked for its models.",
        )
      }
      // A body that is not JSON is reported as a server that does not speak the OpenAI format.
      val body = runCatching { JsonSupport.mapper.readTree(response.body()) }.getOrNull()
        ?: throw AiException("AI_PROVIDER_ERROR", "$baseUrl did not answer like an OpenAI-compatible server.")
      // A missing "data" field yields no nodes and so an empty list. Entries with no id or a blank
      // id are skipped.
      return body.path("data")
        .mapNotNull { node -> node.path("id").asString(null)?.takeIf { it.isNotBlank() } }
        .sorted()
    }

    /**
     * Whether this failure is a model turning down tools, judged from the messages along its cause
     * chain.
     */
    fun isToolUnsupported(error: Throwable): Boolean {
      // Messages from the whole cause chain are joined and lowercased, so a wrapped error still
      // matches. "Model does not support tools" returns true, and "unsupported media" returns
      // false because it never mentions a tool.
      val text = generateSequence(error) { it.cause }
        .joinToString(" ") { it.message.orEmpty() }
        .lowercase()
      if ("tool" !in text) return false
      return "not support" in text || "unsupported" in text || "does not support" in text
    }

    /**
     * Maps a failure to something worth telling a person: the runtime not running, the model not
     * taking tools, the model not installed, a timeout, or a prompt too long for the context window.
     */
    fun classify(error: Throwable, baseUrl: String, model: String): AiException {
      val chain = generateSequence(error) { it.cause }.toList()
      // Class names are included so that a ConnectException with no message still counts as
      // refused.
      val text = chain.joinToString(" ") { "${it::class.simpleName} ${it.message.orEmpty()}" }.lowercase()
      val refused = chain.any { it is ConnectException } ||
        "connection refused" in text ||
        "connectexception" in text
      // The order decides overlaps. A refused connection wins over everything else, and a 404 that
      // also mentions a timeout is reported as a missing model.
      return when {
        refused -> AiException(
          "AI_PROVIDER_UNAVAILABLE",
          "Nothing answered at $baseUrl. Start Ollama (`ollama serve`) or LM Studio's server, then try again.",
        )
        isToolUnsupported(error) -> AiException(
          "AI_TOOLS_UNSUPPORTED",
          "$model does not support tool calls. Pick a model that does in the app's AI settings.",
        )
        // The number 404 is found through StandaloneNumberMatcher. The wording check also catches
        // runtimes that answer "model ... not found" without a status code.
        StandaloneNumberMatcher.containsNumber(text, 404) || ("model" in text && "not found" in text) -> AiException(
          "AI_MODEL_NOT_FOUND",
          "The local runtime has no model named $model. Pull it (`ollama pull $model`) or pick an installed one in Settings.",
        )
        "timeout" in text || "timed out" in text -> AiException(
          "AI_TIMEOUT",
          "The local model took too long to answer. Try again.",
          retryable = true,
        )
        "context" in text && ("length" in text || "window" in text || "too long" in text) -> AiException(
          "AI_CONTEXT_TOO_LONG",
          "The question and the code read for it do not fit $model's context window. " +
            "Ask a narrower question or load a model with a longer context.",
        )
        else -> AiException("AI_PROVIDER_ERROR", "The local model failed to answer.")
      }
    }
  }
}
