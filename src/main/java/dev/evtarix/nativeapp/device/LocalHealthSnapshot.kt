package dev.evtarix.nativeapp.device

import java.time.Instant

/**
 * Lokal aggregierter Stand der Gesundheitsdaten für ein [window]. Nicht vorhandene Werte
 * sind null; [origins] listet die Quellenkennungen der beitragenden Daten.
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
