/*
 * Holds protein, fat, carbs and kcal amounts as doubles.
 */
package dev.evtarix.nativeapp.data

data class Nutrition(
    val protein: Double,
    val fat: Double,
    val carbs: Double,
    val kcal: Double,
)
