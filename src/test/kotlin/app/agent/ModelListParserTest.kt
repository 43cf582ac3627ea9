/*
 * Checks ModelListParser.parse on free-form model listing text from a CLI.
 */
package app.agent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelListParserTest {
    @Test
    fun `skips headings and bare words, strips bullets and markers, splits columns, keeps the first of a duplicate`() {
        val output =
            """
            |Available Models:
            |* model-a (current)
            |- model-b	Fast one
            |model-c - Cheap - good
            |model-d   wide column
            |models
            |Usage
            |plainword
            |available-1.0
            |model-a - a second row
            |
            """.trimMargin()
        // The heading, the bare words models, Usage and plainword, and the blank last line are
        // skipped. The bullets and the (current) marker are stripped. A tab, a spaced dash or a
        // run of spaces splits the id from the label, and an id with no label is reused as its
        // label. The second model-a row loses to the first.
        assertEquals(
            listOf(
                "model-a" to "model-a",
                "model-b" to "Fast one",
                "model-c" to "Cheap - good",
                "model-d" to "wide column",
                "available-1.0" to "available-1.0",
            ),
            ModelListParser.parse(output).map { it.id to it.label },
        )
    }
}
