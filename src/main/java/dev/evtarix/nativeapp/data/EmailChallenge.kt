package dev.evtarix.nativeapp.data

import java.time.Instant

/**
 * Names the code startEmail sent; verifyEmail returns it with the code.
 */
data class EmailChallenge(
    val challengeId: String,
    val expiresAt: Instant,
    val resendSeconds: Int,
)
