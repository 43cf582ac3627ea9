/*
 * Checks Price schedules, where each price holds through its until day and the next price in the
 * chain starts the day after. It also checks PricingTable's lookup and its costs per million
 * tokens.
 */
package app.agent

import com.altatix.ai.AiSettings
import com.altatix.ai.usage.Price
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.LocalDate

class PricingTableTest {
    @Test
    fun `a scheduled price applies from the day after its until, through the whole chain`() {
        val day = LocalDate.of(2026, 6, 30)
        // A chain of three prices: 1/2 through day, 3/4 through six months later, then 5/6 with no
        // end.
        val price = Price(1.0, 2.0, day, Price(3.0, 4.0, day.plusMonths(6), Price(5.0, 6.0)))
        assertEquals(Price(1.0, 2.0), price.on(day))
        assertEquals(Price(3.0, 4.0), price.on(day.plusDays(1)))
        assertEquals(Price(5.0, 6.0), price.on(day.plusYears(1)))
        // With no next price, the last price stays in force after its until day.
        assertEquals(Price(1.0, 2.0), Price(1.0, 2.0, until = day).on(day.plusYears(1)))
    }

    @Test
    fun `costs are per million tokens at today's price, and an unpriced model has none`() {
        val yesterday = LocalDate.now().minusDays(1)
        val table = PricingTable(mapOf("m" to Price(2.0, 10.0, yesterday, Price(1.0, 5.0))))
        assertEquals(Price(1.0, 5.0), table.priceOf("m"))
        // 1,000,000 input tokens at 1.0 plus 500,000 output tokens at 5.0 per million: 1.0 + 2.5 =
        // 3.5.
        assertEquals(3.5, table.costOf("m", 1_000_000, 500_000))
        assertNull(table.costOf("other", 1_000_000, 500_000))

        val shipped = PricingTable()
        // Every shipped default API model must have a price.
        for (model in listOf(AiSettings.DEFAULT_MODEL, AiSettings.DEFAULT_LIGHT_MODEL, AiSettings.DEFAULT_OPENAI_MODEL, AiSettings.DEFAULT_OPENAI_LIGHT_MODEL)) {
            assertNotNull(shipped.priceOf(model), model)
        }
        // The CLI default model has no price.
        assertNull(shipped.priceOf(AiSettings.CLI_DEFAULT))
    }
}
