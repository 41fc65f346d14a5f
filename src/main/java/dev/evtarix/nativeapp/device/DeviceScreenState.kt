/*
 * Holds the device screen's values as one immutable data class whose defaults form a starting
 * state; any change means building a new instance, for example with copy.
 */
package dev.evtarix.nativeapp.device

/**
 * Built with no arguments, only steps are selected, nothing is granted and the channel is
 * direct_apk.
 */
data class DeviceScreenState(
    val english: Boolean = false,
    val version: String = "",
    val code: Int = 0,
    val healthReason: String? = null,
    val selected: Set<HealthType> = setOf(HealthType.STEPS),
    val granted: Set<HealthType> = emptySet(),
    val snapshot: LocalHealthSnapshot? = null,
    val busy: Boolean = false,
    val notice: String? = null,
    val notificationConfigured: Boolean = false,
    val notificationsAllowed: Boolean = false,
    val telegramReady: Boolean = false,
    val updatesConfigured: Boolean = false,
    val update: UpdateManifest? = null,
    val distribution: String = "direct_apk",
)
