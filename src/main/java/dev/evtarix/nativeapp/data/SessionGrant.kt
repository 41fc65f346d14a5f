/*
 * Pairs a device session with the secret that API calls take.
 */
package dev.evtarix.nativeapp.data

data class SessionGrant(
    val session: DeviceSession,
    val secret: SessionSecret,
)
