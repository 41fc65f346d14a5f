/*
 * Health backend contract: availability returns null when the backend is usable, and otherwise a
 * reason string.
 */
package dev.evtarix.nativeapp.device

interface HealthSource {
    fun availability(): String?
    suspend fun permissions(): Set<HealthType>
    suspend fun read(window: HealthWindow, types: Set<HealthType>): LocalHealthSnapshot
    suspend fun revoke()
}
