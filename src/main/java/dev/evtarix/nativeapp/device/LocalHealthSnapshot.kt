package dev.evtarix.nativeapp.device

import java.time.Instant

/**
 * Health data aggregated on the phone for a [window]. Missing values are null; [origins] lists
 * the source ids of the data that contributed.
 */
data class LocalHealthSnapshot(
    val window: HealthWindow,
    val granted: Set<HealthType>,
    val steps: Long? = null,
    val sleepMinutes: Long? = null,
    val exerciseMinutes: Long? = null,
    val pulseMin: Long? = null,
    val pulseMax: Long? = null,
    val weightKg: Double? = null,
    val weightAt: Instant? = null,
    val weightOrigin: String? = null,
    val origins: Set<String> = emptySet(),
)
