/*
 * Runs one external-browser checkout at a time for a web page and reports how it ended. receive
 * checks a JSON request from the main frame of the current same-origin document. It answers
 * capabilities, cancel and invalidate directly. For open it records a Pending attempt, posts a
 * timeout on the main looper, marks recovery and opens the browser. returned, resumed, the timer
 * and cancel all end in finish, which clears the attempt and posts at most one reply. All state is
 * guarded by lock, and invalidate bumps generation so that replies for an earlier page are
 * dropped.
 */
package dev.evtarix.nativeapp.shared

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.URI
import org.json.JSONObject

class PaymentReturnHost(
    private val policy: SharedRequestPolicy,
    private val enabled: Boolean,
    private val checkoutHosts: Set<String>,
    private val actions: Actions,
    private val distribution: String = "direct_apk",
    private val launchGate: PaymentLaunchGate = PaymentLaunchGate(),
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
) {
    interface Actions {
        fun isForeground(): Boolean
        fun document(): String?
        fun appLinkVerified(): Boolean
        fun markRecovery()
        fun clearRecovery()
        fun openBrowser(url: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val seen = LinkedHashSet<String>()
    private var generation = 0L
    private var pending: Pending? = null
    private var timer: Runnable? = null

    private data class Pending(
        val id: String, val attempt: String, val document: String,
        val generation: Long, val deadline: Long, val reply: (String) -> Unit,
        var left: Boolean = false,
    )

    fun receive(
        raw: String, origin: String, document: String?, mainFrame: Boolean,
        reply: (String) -> Unit,
    ) {
        /**
         * Requests that fail these checks get no reply at all, not even an error.
         */
        if (
            !mainFrame || !policy.sameOrigin(origin) || !policy.document(document) ||
            document != actions.document() || raw.length > 4096
        ) return
        val message = try { JSONObject(raw) } catch (_: Exception) { return }
        val id = message.optString("id")
        /**
         * Without a valid id no error reply can be addressed, so such requests are also dropped
         * silently.
         */
        if (!id.matches(Regex("[A-Za-z0-9_]{1,80}"))) return
        synchronized(lock) {
            // opt returns the parsed JSON value, so a string "1" fails this check and only the
            // number 1 passes.
            if (message.opt("contract_version") != 1) {
                error(reply, id, "invalid_request"); return
            }
            val method = message.optString("method")
            // For example, open expects exactly id, method, contract_version, attempt_id and url.
            // Any extra or missing key gives invalid_request.
            val expected = when (method) {
                "open" -> setOf("attempt_id", "url")
                "capabilities", "cancel", "invalidate" -> emptySet()
                else -> { error(reply, id, "invalid_request"); return }
            } + setOf("id", "method", "contract_version")
            // Each method accepts exactly its own fields and nothing more.
            if (message.keys().asSequence().toSet() != expected) {
                error(reply, id, "invalid_request"); return
            }
            if (method == "invalidate") {
                invalidate(); return
            }
            if (method == "capabilities") {
                val reason = unavailableReason()
                reply(message(id, "result", JSONObject()
                    .put("contract_version", 1)
                    .put("available", reason == null)
                    .put("reason", reason ?: JSONObject.NULL)
                    .put("distribution", distribution)
                    .put("return_url", "https://app.example/commerce.html")
                    .put("app_link_verified", appLinkVerified()))); return
            }
            if (method == "cancel") {
                finish("cancelled")
                runCatching { actions.clearRecovery() }
                reply(message(id, "result", JSONObject().put("status", "cancelled")))
                return
            }
            // open is refused while the app is in the background, then when the host is disabled,
            // has no checkout hosts, or has an unsupported distribution.
            if (!actions.isForeground()) { error(reply, id, "unavailable"); return }
            unavailableReason()?.let { error(reply, id, it); return }
            val attempt = message.optString("attempt_id")
            val url = message.optString("url")
            // Attempt ids are single-use for the life of this object, so an id already in seen is
            // rejected even after its attempt has finished.
            if (!ATTEMPT.matches(attempt) || !validCheckout(url, checkoutHosts) || attempt in seen) {
                error(reply, id, "invalid_request"); return
            }
            // Only one attempt may be pending, and seen is capped at 256 entries. After that,
            // every further open is answered busy.
            if (pending != null || seen.size >= 256) {
                error(reply, id, "busy"); return
            }
            // finish and invalidate release the gate for this host.
            if (!launchGate.acquire(this)) {
                error(reply, id, "busy"); return
            }
            seen.add(attempt)
            // The deadline is kept on the elapsed clock so returned and resumed can judge timeout
            // without relying on the posted timer having run.
            val current = Pending(
                id, attempt, document!!, generation,
                elapsed() + TIMEOUT_MS, reply,
            )
            pending = current
            // The timer takes the lock before finish, so it is serialised with receive, returned
            // and resumed.
            val runnable = Runnable { synchronized(lock) { finish("timeout") } }
            timer = runnable
            main.postDelayed(runnable, TIMEOUT_MS)
            // If marking recovery or opening the browser throws, the attempt ends at once as
            // unavailable.
            try {
                actions.markRecovery()
                actions.openBrowser(url)
            } catch (_: Exception) {
                finish("unavailable")
            }
        }
    }

    /**
     * Ignores callbacks whose attempt id does not match the pending attempt or whose page has
     * changed since open. For example, a callback arriving after invalidate finds pending null.
     */
    fun returned(url: String) {
        synchronized(lock) {
            val attempt = callbackAttempt(url)
            val item = pending ?: return
            if (attempt != item.attempt || !current(item)) return
            if (unavailableReason() != null || !appLinkVerified()) {
                finish("unavailable"); return
            }
            // A return after the 30-minute deadline reports timeout even if the timer has not
            // fired yet.
            finish(if (elapsed() >= item.deadline) "timeout" else "returned")
        }
    }

    /**
     * Only sets a flag. resumed turns it into a result, so a resume without an earlier leave is
     * ignored.
     */
    fun leftApp() { synchronized(lock) { pending?.left = true } }

    /**
     * Returns non-null only when a pending attempt was finished.
     */
    fun resumed(): Unit? = synchronized(lock) {
        val item = pending ?: return null
        if (!item.left) return null
        finish(if (elapsed() >= item.deadline) "timeout" else "resumed")
    }

    /**
     * Sends no reply, unlike finish. The generation bump makes current fail for any reply finish
     * has already posted. preserveRecovery keeps the recovery mark in place.
     */
    fun invalidate(preserveRecovery: Boolean = false) {
        synchronized(lock) {
            generation += 1
            launchGate.release(this)
            pending = null
            timer?.let(main::removeCallbacks)
            timer = null
            if (!preserveRecovery) runCatching(actions::clearRecovery)
        }
    }

    private fun current(item: Pending) =
        item.generation == generation && item.document == actions.document() &&
            policy.document(item.document)

    /**
     * Clears all attempt state first, so every status is final and a second call finds nothing
     * pending. The recovery mark survives only a timeout.
     */
    private fun finish(status: String) {
        val item = pending ?: return
        launchGate.release(this)
        pending = null
        timer?.let(main::removeCallbacks)
        timer = null
        if (status != "timeout") runCatching { actions.clearRecovery() }
        if (!current(item)) return
        // current is checked again on the main thread, so a page change between finish and
        // delivery suppresses the reply.
        main.post { synchronized(lock) {
            if (current(item)) runCatching {
                item.reply(message(item.id, "result", JSONObject()
                    .put("status", status).put("attempt_id", item.attempt)))
            }
        } }
    }

    private fun unavailableReason() = when {
        !enabled || checkoutHosts.isEmpty() -> "provider_not_configured"
        distribution !in setOf("direct_apk", "universal_apk") -> "distribution_not_supported"
        else -> null
    }

    /**
     * A verification check that throws counts as not verified.
     */
    private fun appLinkVerified() = try {
        actions.appLinkVerified()
    } catch (_: Exception) {
        false
    }

    private fun error(reply: (String) -> Unit, id: String, code: String) = reply(
        message(id, "error", JSONObject().put("code", code)),
    )

    companion object {
        const val CALLBACK = "https://app.example/android/commerce/callback"
        // 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
        const val TIMEOUT_MS = 30 * 60 * 1000L
        private val ATTEMPT = Regex("pa_[a-f0-9]{32}")
        // Matches the percent-encoded bytes 00 to 1F and 7F, in any letter case.
        private val ENCODED_CONTROL = Regex("%(?:0[0-9a-f]|1[0-9a-f]|7f)", RegexOption.IGNORE_CASE)

        // Only the exact callback URL whose fragment holds nothing but the attempt id yields that
        // id. A trailing parameter makes the rebuilt string differ, and the result is null.
        fun callbackAttempt(url: String) =
            url.removePrefix("$CALLBACK#attempt_id=").takeIf {
                url == "$CALLBACK#attempt_id=$it" && it.matches(ATTEMPT)
            }

        fun validCheckout(url: String, hosts: Set<String>) = try {
            val parsed = URI(url)
            url.length <= 2048 && parsed.scheme == "https" && parsed.host in hosts &&
                parsed.port == -1 && parsed.rawUserInfo == null &&
                parsed.rawFragment == null && !url.any { it.code <= 0x20 || it.code == 0x7f } &&
                !ENCODED_CONTROL.containsMatchIn(url) &&
                (parsed.rawPath.isEmpty() || parsed.rawPath.startsWith("/"))
        } catch (_: Exception) { false }

        private fun message(id: String, kind: String, body: JSONObject) =
            JSONObject().put("id", id).put(kind, body).toString()
    }
}
