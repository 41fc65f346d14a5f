/*
 * Brokers one Telegram login attempt at a time between a web page and an external browser. It only
 * accepts requests from the main frame of a fixed origin that show the current document. receive
 * validates a request, arms a main-thread timeout and opens the browser. returned, leftApp and
 * resumed then settle the single pending operation as a result, an error or a silent discard. All
 * state is guarded by one lock, and a document generation counter with a current-document check
 * keeps replies going to the page that asked.
 */
package dev.evtarix.nativeapp.shared

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

class TelegramAuthHost(
    private val policy: SharedRequestPolicy,
    private val actions: Actions,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
) {
    interface Actions {
        fun unavailableReason(): String?
        fun openBrowser(url: String)
        fun currentDocument(): String?
    }
    /**
     * State of the one attempt in flight: left records that the user went away before any
     * callback, and returned blocks a second callback from scheduling another delivery.
     */
    private class Pending(
        val id: String,
        val attempt: String,
        val document: String,
        val generation: Long,
        val deadline: Long,
        val reply: (String) -> Unit,
        val direct: Boolean = false,
    ) {
        var timeout: Runnable? = null
        var delivery: Runnable? = null
        var left = false
        var returned = false
    }
    private val main = Handler(Looper.getMainLooper())
    // Attempt ids that were already started; an id is never accepted twice.
    private val lock = Any(); private val seen = LinkedHashSet<String>()
    /**
     * Each operation snapshots documentGeneration, so any navigation after it started makes
     * current() false.
     */
    private var pending: Pending? = null; private var documentGeneration = 0L
    fun receive(raw: String, source: String, document: String?, mainFrame: Boolean, reply: (String) -> Unit) {
        if (!mainFrame || source != "https://app.example" || !policy.sameOrigin(source) || !policy.document(document) || document != actions.currentDocument()) return
        val request = TelegramAuthContract.parseRequest(raw) ?: return
        synchronized(lock) {
            if (request.method == "cancelTelegramLogin") {
                // Only a pending operation with the same attempt id is failed, but the cancel
                // request itself is always answered with status cancelled.
                pending?.also { if (it.attempt == request.attemptId) fail(it, "cancelled") }; reply(TelegramAuthContract.result(request.id, JSONObject().put("status","cancelled"))); return
            }
            val direct = request.method == "telegramMiniAppLogin"
            // Direct mini-app logins build their launch from the request URL, while other methods
            // keep the given URL only if it validates for this attempt.
            val launch = if (direct) TelegramAuthContract.directLaunch(request.url!!, request.attemptId) else
                 request.url?.takeIf { TelegramAuthContract.validLaunch(it, request.attemptId) }
            if (launch == null) return reject(reply, request, "unavailable")
            // A reused attempt id is answered with cancelled before the busy and 256-id capacity
            // checks, which answer unavailable.
            if (seen.contains(request.attemptId)) return reject(reply, request, "cancelled")
            if (pending != null || seen.size >= 256) return reject(reply, request, "unavailable")
            safeReason()?.let { return reject(reply, request, it) }
            val operation = Pending(request.id, request.attemptId, document!!, documentGeneration,
                elapsed() + TelegramAuthContract.TIMEOUT_MS, reply, direct)
            seen.add(request.attemptId); pending = operation
            // The identity check makes a timeout that fires after the operation was discarded or
            // replaced do nothing.
            operation.timeout = Runnable { synchronized(lock) { if (pending === operation) fail(operation, "timeout") } }
            main.postDelayed(operation.timeout!!, TelegramAuthContract.TIMEOUT_MS)
            // If the browser cannot be opened, the attempt fails at once, and discard also removes
            // the armed timeout.
            try { actions.openBrowser(launch) } catch (_: Exception) { fail(operation, "unavailable") }
        }
    }
    private fun reject(reply: (String)->Unit, request: TelegramAuthContract.Request, code: String) = reply(TelegramAuthContract.error(request.id, code))
    fun returned(url: String) {
        if (TelegramAuthContract.directCallback(url)) {
            synchronized(lock) {
                pending?.takeIf { it.direct }?.let { resumeDirect(it) }
            }
            return
        }
        val callback = TelegramAuthContract.parseCallback(url) ?: return
        synchronized(lock) {
            val operation = pending ?: return
            if (operation.returned || operation.attempt != callback.attemptId) return
            // The deadline is the start time plus TIMEOUT_MS, so a callback arriving exactly at
            // the deadline already counts as a timeout.
            if (elapsed() >= operation.deadline) return fail(operation, "timeout")
            if (!current(operation)) return discard(operation)
            safeReason()?.let { return fail(operation, it) }
            operation.returned = true
            // Delivery runs later on the main thread, so it re-checks the pending identity, the
            // document and the deadline, because any of them may have changed after the post.
            operation.delivery = Runnable { synchronized(lock) {
                if (pending !== operation) return@Runnable
                if (!current(operation)) return@Runnable discard(operation)
                if (elapsed() >= operation.deadline) return@Runnable fail(operation, "timeout")
                discard(operation)
                operation.reply(TelegramAuthContract.result(operation.id, JSONObject().put("attempt_id", callback.attemptId).put("return_code", callback.returnCode)))
            }}; main.post(operation.delivery!!)
        }
    }
    fun leftApp() { synchronized(lock) { pending?.takeIf { !it.returned }?.left = true } }
    /**
     * Coming back without a callback: an expired attempt times out, a direct attempt that left
     * reports resumed, any other attempt that left is cancelled, and one that never left is kept
     * waiting.
     */
    fun resumed() = synchronized(lock) {
        pending?.takeIf { !it.returned }?.let {
         if (elapsed() >= it.deadline) fail(it,"timeout")
         else if (it.left && it.direct) resumeDirect(it)
         else if (it.left) fail(it, "cancelled") } }
    private fun resumeDirect(operation: Pending) {
        if (elapsed() >= operation.deadline) return fail(operation, "timeout")
        if (!current(operation)) return discard(operation)
        discard(operation)
        operation.reply(TelegramAuthContract.result(operation.id, JSONObject().put("attempt_id", operation.attempt).put("status", "resumed")))
    }
    fun documentChanged() = synchronized(lock) { documentGeneration++; pending?.let(::discard) }
    /**
     * The reply is posted and sent only if no navigation happened in between and the same document
     * is still shown.
     */
    fun sessionChanged() = synchronized(lock) {
        val operation = pending; if (operation != null) discard(operation)
        val generation = documentGeneration
        if (operation != null) main.post { synchronized(lock) {
            if (documentGeneration == generation && actions.currentDocument() == operation.document)
                operation.reply(TelegramAuthContract.error(operation.id, "cancelled"))
        } }
    }
    private fun current(operation: Pending) = documentGeneration == operation.generation && actions.currentDocument() == operation.document && policy.document(operation.document)
    /**
     * Any reason other than the two known codes, and any thrown exception, is reported as
     * unavailable.
     */
    private fun safeReason() = try { actions.unavailableReason()?.let { if (it == "unsupported_android_version" || it == "app_link_unverified") it else "unavailable" } } catch (_: Exception) { "unavailable" }
    /**
     * The operation is discarded first, so a stale operation disappears without a reply.
     */
    private fun fail(operation: Pending, code: String) { if (pending !== operation) return; discard(operation); if (current(operation)) operation.reply(TelegramAuthContract.error(operation.id, code)) }
    /**
     * Does nothing for an operation that is no longer pending; otherwise it cancels both posted
     * runnables.
     */
    private fun discard(operation: Pending) { if (pending !== operation) return; pending = null; operation.timeout?.let(main::removeCallbacks); operation.delivery?.let(main::removeCallbacks); operation.timeout = null; operation.delivery = null }
}
