/*
 * Receives Firebase Cloud Messaging deliveries, drops any whose intent extras carry notification
 * keys before the base class sees them, and passes data-only payloads and new tokens to
 * NotificationRuntime.
 */
package dev.evtarix.nativeapp.shared

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EvtarixMessagingService : FirebaseMessagingService() {
    override fun handleIntent(intent: Intent) {
        if (!acceptsEnvelope(intent)) return
        super.handleIntent(intent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.notification != null) return
        NotificationRuntime.get(this).receive(message.data)
    }

    override fun onNewToken(token: String) {
        NotificationRuntime.get(this).tokenChanged(token)
    }

    companion object {
        // Rejects envelopes that carry a notification payload.
        fun acceptsEnvelope(intent: Intent) = runCatching {
            // A missing extras bundle counts as accepted, while an exception while reading the
            // keys rejects the envelope.
            intent.extras?.keySet()?.none { it.startsWith("gcm.n.") || it.startsWith("gcm.notification.") } ?: true
        }.getOrDefault(false)
    }
}
