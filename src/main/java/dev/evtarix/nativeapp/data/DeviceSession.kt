package dev.evtarix.nativeapp.data

import java.time.Instant

data class DeviceSession(
    val accountId: String,
    val sessionId: String,
    val expiresAt: Instant,
)
