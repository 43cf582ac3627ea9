package com.altatix.ai.usage

import java.time.LocalDate

data class Price(
    val inputPerMillion: Double,
    val outputPerMillion: Double,
    /** Last day these prices apply; from the next day on, `then`. */
    val until: LocalDate? = null,
    val then: Price? = null,
) {
    /**
     * Follows the then chain recursively, returning bare rates; until without then never switches.
     */
    fun on(day: LocalDate): Price =
        if (until != null && then != null && day.isAfter(until)) then.on(day)
        else Price(inputPerMillion, outputPerMillion)
}
