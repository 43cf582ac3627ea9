/*
 * Feeds ModelCatalog.listGeminiModels a hand-built models listing through its fetch lambda, so no
 * network is used. It checks which entries survive, their order, their notes, and the fallback
 * when the fetch throws.
 */
package app.agent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GeminiModelsTest {
    /**
     * One entry in the models listing format; generateContent is the method kept as a chat model.
     */
    private fun model(name: String, method: String = "generateContent", description: String = "") =
        """{"name":"models/$name","displayName":"$name","description":"$description","supportedGenerationMethods":["$method"]}"""

    @Test
    fun `keeps chat models, newest first, and marks the ones a newer family member surpassed`() {
        // Kept chat models are mixed with entries to drop: an embedContent model, embedding and
        // tts names, a countTokens-only model, and a second gemini-3.8-flash.
        val json = listOf(
            model("gemini-2.5-flash"), model("gemini-2.5-pro"), model("gemini-3.5-flash-lite"),
            model("gemini-3.8-flash", description = "Fast.\\nSecond line"), model("gemini-3.8-flash"),
            model("gemini-flash-latest"), model("gemini-4-argon"), model("gemini-3-flash-preview"),
            model("text-embedding-004", "embedContent"), model("gemini-embedding-001"), model("gemini-3.8-flash-preview-tts"),
            model("gemini-3.9-pro", "countTokens"),
        ).joinToString(",", """{"models":[""", "]}")
        val live = ModelCatalog.listGeminiModels("key") { json }
        assertEquals("live", live.source, live.note)
        // The duplicate collapses to one entry. older is true for gemini-3-flash-preview,
        // gemini-2.5-pro and gemini-2.5-flash, and false for the rest.
        assertEquals(
            listOf(
                "gemini-flash-latest" to false, "gemini-4-argon" to false, "gemini-3.8-flash" to false,
                "gemini-3.5-flash-lite" to false, "gemini-3-flash-preview" to true,
                "gemini-2.5-pro" to true, "gemini-2.5-flash" to true,
            ),
            live.models.map { it.id to it.older },
        )
        // Only the first line of the description becomes the note; the escaped \n in the JSON is a
        // real newline once parsed.
        assertEquals("Fast.", live.models[2].note)

        // Any exception from the fetch gives the curated list, with a note naming the exception
        // class.
        val failed = ModelCatalog.listGeminiModels("key") { error("HTTP 403") }
        assertEquals("curated", failed.source)
        assertEquals("The Gemini API did not answer (IllegalStateException); showing a curated list.", failed.note)
    }
}
