/*
 * Holds a saved meal's public id and the resulting day revision.
 */
package dev.evtarix.nativeapp.data

data class MealReceipt(
    val publicId: String,
    val dayRevision: Long,
)
