package dev.evtarix.nativeapp.data

import java.time.LocalDate

/**
 * One day of the diary as the server holds it; revision is what the next save must expect.
 */
data class DiaryDay(
    val date: LocalDate,
    val today: LocalDate,
    val revision: Long,
    val meals: List<DiaryMeal>,
    val totals: Nutrition,
)

/**
 * A saved meal; nutrition is for the eaten quantity.
 */
data class DiaryMeal(
    val publicId: String,
    val name: String,
    val time: String,
    val mealType: String,
    val quantity: String,
    val nutrition: Nutrition,
)
