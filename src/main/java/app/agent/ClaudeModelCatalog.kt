/*
 * Launches the Claude Code CLI once in stream-json mode, asks it for its `initialize` control
 * response, and turns that response's `models` list into `ModelOption` values. `fetch` builds the
 * command line and starts a `CliProcess`. Its stdout callback completes a future with the first
 * `control_response`, and its exit callback completes that future with null. `fetch` then sends
 * the request, waits on the future and closes the process. `parseModels` takes the node that
 * `fetch` returns.
 */
package app.agent

import com.altatix.ai.provider.ModelOption
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import tools.jackson.databind.JsonNode

/** One-shot catalog fetch for Claude Code. */
internal object ClaudeModelCatalog {
    /**
     * Starts the CLI, sends an `initialize` control request and waits up to 20 seconds for its
     * response. Returns null when the process can't start, exits first, or the wait fails.
     */
    fun fetch(binary: String, workDir: Path, env: Map<String, String>, isolated: Boolean = false): JsonNode? {
        // Completed from the `CliProcess` reader thread, and only the first completion counts, so
        // an exit after the response arrives cannot replace it with null.
        val response = CompletableFuture<JsonNode?>()
        val base = listOf(
            binary, "-p", "--input-format", "stream-json", "--output-format", "stream-json",
            "--verbose", "--no-session-persistence",
        )
        val isolation = if (isolated) {
            listOf("--tools", "", "--setting-sources", "", "--strict-mcp-config", "--disable-slash-commands")
        } else {
            emptyList()
        }
        // If the constructor throws because the command cannot start, `fetch` returns null before
        // anything is sent.
        val process = runCatching {
            CliProcess(
                base + isolation,
                workDir,
                env,
                { line ->
                    val node = JsonSupport.mapper.readTree(line)
                    if (node.path("type").asString("") == "control_response") {
                        // The `request_id` is not compared, so any `control_response` line
                        // completes the future with its nested `response.response` node.
                        response.complete(node.path("response").path("response"))
                    }
                },
                { _, _ -> response.complete(null) },
            )
        }.getOrNull() ?: return null
        return try {
            process.send(
                mapOf(
                    "type" to "control_request",
                    "request_id" to "catalog",
                    "request" to mapOf("subtype" to "initialize", "hooks" to null),
                )
            )
            // A timeout throws `TimeoutException`, which is caught below and turned into null.
            response.get(20, TimeUnit.SECONDS)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every path once the process has started, timeout included, so the child
            // never outlives the call.
            process.close()
        }
    }

    /** The catalog's `models` entries; entries without a value are skipped. */
    fun parseModels(catalog: JsonNode): List<ModelOption> =
        catalog.path("models").mapNotNull { entry ->
            entry.path("value").asString("").ifBlank { null }?.let { value ->
                ModelOption(
                    value,
                    entry.path("displayName").asString("").ifBlank { value },
                    entry.path("description").asString("").ifBlank { null },
                )
            }
        }
}
