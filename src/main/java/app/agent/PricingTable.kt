package app.agent

import com.altatix.ai.usage.Price
import java.time.LocalDate

/**
 * What a model costs, in US dollars per million tokens, keyed by model id. By default the prices
 * come from the `prices.json` shipped beside this class.
 */
class PricingTable(private val prices: Map<String, Price> = shipped()) {
    /** The model's price as it stands today, or null when the model has none. */
    fun priceOf(model: String): Price? = prices[model]?.on(LocalDate.now())

    /** What a call with these token counts costs, or null for a model without a price. */
    fun costOf(model: String, inputTokens: Long, outputTokens: Long): Double? =
        priceOf(model)?.let { price ->
            (inputTokens * price.inputPerMillion + outputTokens * price.outputPerMillion) / 1_000_000
        }

    private companion object {
        fun shipped(): Map<String, Price> =
            PricingTable::class.java.getResourceAsStream("prices.json")!!.use { stream ->
                JsonSupport.mapper.readValue(stream, PriceMapType())
            }
    }
}
