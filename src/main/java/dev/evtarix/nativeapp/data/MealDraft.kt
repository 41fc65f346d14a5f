/*
 * Holds a meal as raw text fields, checks them, and turns a valid draft into a PendingMeal
 * carrying a JSON write request. valid parses every numeric field through decimal, which accepts
 * plain numbers with a dot or comma. operation refuses invalid drafts and builds one manual item
 * whose nutrients are given per 100 grams.
 */
package dev.evtarix.nativeapp.data

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class MealDraft(
    val name: String = "",
    val quantity: String = "",
    val protein: String = "",
    val fat: String = "",
    val carbs: String = "",
    val kcal: String = "",
    val time: String = "",
    val mealType: String = "snack",
) {
    /**
     * The trimmed name must be 1 to 200 characters, and the untrimmed name must contain no control
     * characters. time must match HH:MM and parse as a LocalTime, so 24:00 matches the pattern but
     * fails. Quantity must be above 0 and at most 5000.
     */
    fun valid(): Boolean {
        val text = name.trim()
        return text.isNotEmpty() && text.length <= 200 && name.none(Char::isISOControl) &&
            mealType in setOf("breakfast", "lunch", "dinner", "snack") &&
            time.matches(Regex("[0-2][0-9]:[0-5][0-9]")) &&
            runCatching { LocalTime.parse(time) }.isSuccess &&
            decimal(quantity)?.let { it > BigDecimal.ZERO && it <= BigDecimal("5000") &&
                it.scale() <= 3 } == true &&
            listOf(protein to true, fat to true, carbs to true, kcal to false).all { (text, field) ->
                decimal(text)?.let { it >= BigDecimal.ZERO &&
                    it <= BigDecimal(if (field) "100" else "1000") && it.scale() <= 3 } == true
            }
    }

    /**
     * id becomes idempotency_key, and by default it is a new random UUID on each call.
     */
    fun operation(
        date: LocalDate,
        revision: Long,
        id: String = UUID.randomUUID().toString(),
    ): PendingMeal {
        // Throws IllegalArgumentException for an invalid draft or a negative revision, so check
        // valid first.
        require(valid() && revision >= 0)
        return PendingMeal(JSONObject()
            .put("contract_version", "kbju.meals.v3")
            .put("expected_revision", revision)
            .put("idempotency_key", id)
            .put("meal", JSONObject()
                .put("meal_date", date.toString())
                .put("text", name.trim())
                .put("local_time", time)
                .put("meal_type", mealType)
                .put("items", JSONArray().put(JSONObject()
                    .put("source", "manual")
                    .put("name", name.trim())
                    .put("quantity", decimal(quantity)!!.stripTrailingZeros().toPlainString())
                    .put("unit", "g")
                    .put("basis", "g")
                    .put("density_g_per_ml", JSONObject.NULL)
                    .put("per_100", JSONObject()
                        .put("protein", decimal(protein))
                        .put("fat", decimal(fat))
                        .put("carbs", decimal(carbs))
                        .put("kcal", decimal(kcal)))))).toString(), date, this)
    }

    companion object {
        /**
         * After trimming, this accepts 1 to 5 digits with an optional dot or comma followed by 1
         * to 3 decimals. For example, "1,5" gives 1.5, while ".5", "1." and "-1" give null.
         */
        private fun decimal(text: String): BigDecimal? {
            if (!text.trim().matches(Regex("[0-9]{1,5}([.,][0-9]{1,3})?"))) return null
            return text.trim().replace(',', '.').toBigDecimalOrNull()
        }
    }
}
