/*
 * Bundles a session grant with an optional pending meal, defaulting to none.
 */
package dev.evtarix.nativeapp.data

data class StoredSession(
    val grant: SessionGrant,
    val pending: PendingMeal? = null,
)
