/*
 * Implements NotificationProvider by fetching a Firebase messaging token and reporting it through
 * a Result callback. unavailableReason gives "provider_not_configured", and token reports
 * provider_unavailable whenever a reason is present. Otherwise it initializes the default Firebase
 * app if needed, disables notification delegation, enables auto-init, and then requests the token.
 * Any failure becomes an IllegalStateException with a fixed code.
 */
package dev.evtarix.nativeapp.shared

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

internal class FirebaseNotificationProvider(private val context: Context) : NotificationProvider {
    override fun unavailableReason(): String? = "provider_not_configured"

    override fun token(result: (Result<String>) -> Unit) {
        try {
            unavailableReason()?.let {
                result(Result.failure(IllegalStateException("provider_unavailable")))
                return
            }
            // Looks up the default app by name and initializes it only when it is absent.
            if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) {
                FirebaseApp.initializeApp(context)
            }
            val firebaseMessaging = FirebaseMessaging.getInstance()
            // The token request is chained inside this completion, so it never runs if disabling
            // delegation fails.
            firebaseMessaging.setNotificationDelegationEnabled(false)
                .addOnCompleteListener { deactivation ->
                    if (!deactivation.isSuccessful) {
                        result(Result.failure(IllegalStateException("provider_unavailable")))
                        return@addOnCompleteListener
                    }
                    firebaseMessaging.isAutoInitEnabled = true
                    firebaseMessaging.token.addOnCompleteListener { task ->
                        if (task.isSuccessful && !task.result.isNullOrBlank()) {
                            result(Result.success(task.result))
                        } else {
                            result(Result.failure(IllegalStateException("registration_unavailable")))
                        }
                    }
                }
        } catch (e: Exception) {
            // This only catches synchronous exceptions thrown before the listeners attach, because
            // listener callbacks run later, outside this try.
            result(Result.failure(IllegalStateException("provider_unavailable")))
        }
    }
}
