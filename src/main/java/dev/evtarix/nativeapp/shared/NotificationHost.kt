/*
 * Bridges JSON requests from a web page's main frame to notification permission, binding and
 * push-registration operations, and answers through the reply callback. Each request is filtered
 * by policy, parsed by NotificationContract and dispatched by its method name. Permission results,
 * token results and the registration timeout are posted to the main looper before they touch
 * state. The generation counter and the attempt counter, together with the two pending flags, let
 * a document change or a newer attempt silence any reply that is still in flight.
 */
package dev.evtarix.nativeapp.shared

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class NotificationHost(
  private val policy: SharedRequestPolicy,
  private val store: NotificationStateStore,
  private val provider: NotificationProvider,
  private val permission: () -> String,
  private val askPermission: (() -> Unit) -> Unit,
) {
  /**
   * Permission callbacks, token callbacks and the registration timeout all run through this
   * main-looper handler.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Each request captures this counter, so a reply that arrives after documentChanged is
   * discarded.
   */
  private var documentGeneration = 0L
  private var permissionPending = false
  /**
   * This counter is bumped when registration starts, finishes, times out or the document changes,
   * and a pending timeout or token callback acts only while its captured value still matches.
   */
  private var registrationAttempt = 0L
  private var registrationPending = false

  /**
   * Bumping the attempt counter and clearing the pending flag lets the new document start a
   * registration at once, while any old callback returns early.
   */
  fun documentChanged() {
    documentGeneration += 1
    registrationAttempt += 1
    registrationPending = false
    store.documentChanged()
  }

  fun clearBinding() = store.clearBinding()

  fun receive(raw: String, source: String, document: String?, mainFrame: Boolean, reply: (String) -> Unit) {
    // Subframe requests, other origins, rejected documents and unparsable input get no reply at
    // all.
    if (!mainFrame || !policy.sameOrigin(source) || !policy.document(document)) return
    val request = NotificationContract.parse(raw) ?: return
    // Replies are dropped once the document has changed since the request arrived.
    val generation = documentGeneration
    fun respond(value: JSONObject) {
      if (generation == documentGeneration) reply(NotificationContract.result(request.id, value))
    }
    fun fail(code: String) {
      if (generation == documentGeneration) reply(NotificationContract.error(request.id, code))
    }
    fun state(): JSONObject {
      // A storage failure is reported ahead of the provider's own reason.
      val unavailable = when {
        !store.usable() -> "storage_unavailable"
        else -> provider.unavailableReason()
      }
      return NotificationContract.state(unavailable, permission(), store.installationId())
    }
    try {
      when (request.method) {
        "capabilities", "status" -> respond(state())
        "clearBinding" -> {
          store.clearBinding()
          respond(JSONObject().put("status", "cleared"))
        }
        "requestPermission" -> {
          val available = state().getBoolean("available")
          // The prompt is shown only when notifications are available and permission is still
          // "default". In every other case the current state is returned, and a second prompt
          // while one is open gets "busy".
          if (!available || permission() != "default") respond(state())
          else if (permissionPending) fail("busy") else {
            permissionPending = true
            store.markPermissionAsked()
            askPermission {
              main.post {
                permissionPending = false
                // runCatching makes sure that a store failure while dropping the binding still
                // lets the state reply go out.
                if (permission() != "granted") runCatching { store.clearBinding() }
                respond(state())
              }
            }
          }
        }
        "setBinding" -> {
          if (provider.unavailableReason() != null) return fail("provider_not_configured")
          if (permission() != "granted") return fail("permission_denied")
          val bound = store.bind(request.binding!!, request.ticket!!)
          // When bind returns false, the store rejected the binding and the page is told the
          // session changed.
          if (!bound) return fail("session_changed")
          respond(JSONObject().put("status", "bound"))
        }
        "getRegistration" -> {
          if (!state().getBoolean("available") || permission() != "granted") return respond(state())
          if (registrationPending) return fail("busy")
          registrationPending = true
          registrationAttempt += 1
          val attempt = registrationAttempt
          // The ticket is captured so the callback can detect that the store moved on while the
          // token was being fetched.
          val ticket = store.generationTicket()
          // Example: the start sets the attempt counter to 5. If the token callback arrives first,
          // it bumps the counter to 6 and this timeout does nothing. If the timeout fires first,
          // it bumps the counter and the late token callback returns early.
          val timeout = Runnable {
            if (registrationPending && attempt == registrationAttempt) {
              registrationPending = false
              registrationAttempt += 1
              fail("registration_unavailable")
            }
          }
          main.postDelayed(timeout, registrationTimeoutMs)
          provider.token { result ->
            main.post {
              // A stale attempt is checked first, so only the current attempt clears the pending
              // flag, and it does so even when the document has since changed.
              if (attempt != registrationAttempt) return@post
              registrationAttempt += 1
              registrationPending = false
              if (generation != documentGeneration) return@post
              if (permission() != "granted" || ticket != store.generationTicket()) {
                return@post fail("session_changed")
              }
              val token = result.getOrNull() ?: return@post fail("registration_unavailable")
              val registration = try {
                store.registrationTicket(token, ticket) ?: return@post fail("session_changed")
              } catch (error: Exception) {
                return@post fail("storage_unavailable")
              }
              val value = try {
                NotificationContract.state(
                  provider.unavailableReason(),
                  permission(),
                  store.installationId(),
                  token,
                  registration,
                )
              } catch (error: Exception) {
                return@post fail("storage_unavailable")
              }
              try {
                respond(value)
              } catch (error: Exception) {
                fail("storage_unavailable")
              }
            }
          }
          return
        }
        else -> return
      }
    } catch (error: Exception) {
      // Both pending flags are reset, so a failure never leaves later requests stuck on "busy".
      permissionPending = false
      registrationPending = false
      fail("storage_unavailable")
    }
  }

  /**
   * Registration gives up after 30 seconds.
   */
  private companion object { const val registrationTimeoutMs = 30_000L }
}
