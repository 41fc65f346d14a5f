/*
 * Process-wide notification runtime that reports permission state, persists tokens and bindings
 * through NotificationStateStore, posts reminder notifications from push data and maps taps back
 * to an app URL. foreground and tokenChanged notify the registered listeners when something
 * relevant changes. get caches one instance per Application.
 */
package dev.evtarix.nativeapp.shared

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dev.evtarix.nativeapp.MainActivity
import dev.evtarix.nativeapp.R
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

class NotificationRuntime(
  private val context: Application,
  val provider: NotificationProvider = FirebaseNotificationProvider(context),
  stateFile: File = File(context.noBackupFilesDir, "notifications-v1.json"),
) {
  private val manager = context.getSystemService(NotificationManager::class.java)
  /**
   * The store receives a callback that cancels every notification this app has posted.
   */
  val store = NotificationStateStore(stateFile) { manager.cancelAll() }
  /**
   * A copy-on-write set allows listeners to be added or removed while changed is iterating over
   * them.
   */
  val listeners = CopyOnWriteArraySet<() -> Unit>()
  /**
   * This stays null until the first foreground call, so that call never fires changed.
   */
  private var lastPermission: String? = null

  /**
   * On Android 13 and later, without the runtime grant, this is "default" until the store records
   * an ask and "denied" after that. Otherwise, enabled notifications with a channel that is
   * missing or not set to IMPORTANCE_NONE give "granted".
   */
  fun permission(): String = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ->
      if (store.permissionAsked()) "denied" else "default"
    manager.areNotificationsEnabled() -> {
      val channel = manager.getNotificationChannel(CHANNEL)
      if (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE) "granted" else "denied"
    }
    else -> "denied"
  }

  fun foreground() {
    val current = permission()
    // The binding is dropped on every foreground call while permission is not granted.
    if (current != "granted") runCatching { store.clearBinding() }
    val previous = lastPermission
    if (previous != null && previous != current) changed()
    lastPermission = current
  }

  fun tokenChanged(token: String) {
    if (provider.unavailableReason() != null) return
    try {
      // recordToken returns true when the stored token changed. An exception also counts as a
      // change, so listeners re-query.
      if (store.recordToken(token)) changed()
    } catch (_: Exception) {
      changed()
    }
  }

  private fun changed() {
    // Failures are isolated per listener, so one failing listener does not stop the others.
    listeners.forEach { runCatching { it() } }
  }

  fun receive(data: Map<String, String>, now: Long = System.currentTimeMillis()): Boolean {
    if (provider.unavailableReason() != null) return false
    val payload = ReminderPayload.parse(data, now) ?: return false
    return try {
      // The store receives both a permission check and the show callback, and its result becomes
      // the return value.
      store.deliver(payload, now, { permission() == "granted" }) { show(payload, now) }
    } catch (_: Exception) {
      false
    }
  }

  private fun show(payload: ReminderPayload, now: Long) {
    // The channel name follows the device locale, while the body text follows the payload
    // language.
    val channelName = when (context.resources.configuration.locales[0].language) {
      "en" -> "Reminders"
      else -> "Напоминания"
    }
    // Creating a channel that already exists does not reset the importance the user chose.
    manager.createNotificationChannel(NotificationChannel(CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT))
    val text = if (payload.language == "en") "Your reminder. Open Evtarix." else "Ваше напоминание. Откройте Evtarix."
    val notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Evtarix")
      .setContentText(text)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setTimeoutAfter(payload.expiresAt - now)
      .setContentIntent(pendingIntent(payload))
      .build()
    // The delivery id is the tag, so each delivery has its own slot and a repeated id replaces its
    // earlier notification.
    manager.notify(payload.deliveryId, 0, notification)
  }

  internal fun pendingIntent(payload: ReminderPayload) = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java)
      .setAction(TAP_ACTION + payload.deliveryId)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("delivery_id", payload.deliveryId)
      .putExtra("binding_id", payload.bindingId),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  fun launchUrl(intent: Intent?, now: Long = System.currentTimeMillis()): String? { return try {
    val delivery = intent?.getStringExtra("delivery_id")
    // An intent is accepted only if its action matches its own delivery extra.
    if (delivery == null || intent?.action != TAP_ACTION + delivery) return null
    // The store picks the section, and a null result or any exception means no URL.
    val section = store.targetForTap(delivery, intent?.getStringExtra("binding_id"), now) ?: return null
    "https://app.example/index.html?mode=account&section=" + section
  } catch (_: Exception) {
    null
  } }

  companion object {
    const val CHANNEL = "evtarix_reminders_v1"
    const val TAP_ACTION = "dev.evtarix.notification."
    private var instance: NotificationRuntime? = null

    @Synchronized
    fun get(context: Context): NotificationRuntime {
      val application = context.applicationContext as Application
      // A different Application object causes a new runtime to be built.
      val current = instance?.takeIf { it.context === application }
      if (current != null) return current
      return NotificationRuntime(application).also { instance = it }
    }
  }
}
