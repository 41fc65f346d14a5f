/*
 * Pairs a serialized meal request body with its date and draft; toString hides all three.
 */
package dev.evtarix.nativeapp.data

import java.time.LocalDate

class PendingMeal(
    internal val body: String,
    val date: LocalDate,
    val draft: MealDraft,
) {
    override fun toString(): String = "PendingMeal(REDACTED)"
}
