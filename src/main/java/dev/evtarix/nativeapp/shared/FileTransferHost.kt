/*
 * Runs one file transfer at a time from a web page to the device, either saving it to a
 * user-picked location or sharing it as a JPEG. JSON requests enter through receive, which checks
 * the caller with the policy and the exact key set. A transfer moves through begin, chunk and
 * finish, and then through present and finish or cancel. Store operations run in submission order
 * on one daemon disk thread, and their results are posted back to the main looper, where the phase
 * and reply fields change. Each request's reply goes through Response, so it is sent at most once.
 */
package dev.evtarix.nativeapp.shared

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class FileTransferHost(
    private val policy: SharedRequestPolicy,
    cache: File,
    private val actions: Actions,
    private val sharingEnabled: Boolean = true,
) {
    /**
     * Platform operations the host calls; chooseDestination answers asynchronously, and a null Uri
     * is treated as the user canceling the picker.
     */
    interface Actions {
        @Throws(FileTransferError::class)
        fun chooseDestination(filename: String, mime: String, result: (Uri?) -> Unit)
        fun openDestination(uri: Uri): OutputStream
        fun discardDestination(uri: Uri)
        fun cancelPicker()
        fun share(file: File, title: String)
        fun revokeShares(files: List<File>)
    }

    /**
     * Ensures a reply is sent at most once, and swallows runtime failures from send so that state
     * cleanup continues even if the reply channel fails.
     */
    private class Response(val id: String, private val send: (String) -> Unit) {
        private var settled = false

        fun deliver(value: String) {
            if (settled) return
            settled = true
            try { send(value) } catch (_: RuntimeException) {}
        }
    }

    private val store = FileTransferStore(cache)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps store operations in submission order; the daemon flag stops it from
     * keeping the process alive.
     */
    private val disk = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "evtarix-files").apply { isDaemon = true }
    }

    /**
     * Moves from idle to receiving, preparing, picker and writing, and returns to idle in finish;
     * chunk and finish are accepted only while receiving.
     */
    private var phase = "idle"
    /**
     * Volatile because invalidate marks it canceled before hopping to the main thread.
     */
    @Volatile private var active: FileTransferStore.Transfer? = null
    /**
     * Held from the finish request until the final status, so the saved, opened or canceled result
     * answers that request.
     */
    private var finishReply: Response? = null
    /**
     * The response of the disk operation in flight, so cancel can answer it with a canceled
     * status.
     */
    private var workingReply: Response? = null
    private var destination: Uri? = null
    private var timeout: Runnable? = null
    /**
     * While true, begin, chunk and finish are rejected as busy.
     */
    private var working = false
    @Volatile private var closed = false

    init {
        // Removes leftovers from earlier runs without blocking construction; failures are ignored.
        disk.execute { runCatching { store.clearAbandoned() } }
    }

    fun receive(raw: String, origin: String, document: String?, mainFrame: Boolean, reply: (String) -> Unit) {
        // Requests failing these checks are dropped with no reply, because no id has been
        // validated to address one.
        if (closed || !mainFrame || !policy.sameOrigin(origin) || !policy.document(document) || raw.length > 66_500) return
        val request = try { JSONObject(raw) } catch (_: Exception) { return }
        val id = request.optString("id")
        // The id must be 1 to 80 letters, digits, underscores or hyphens; for example "req_1"
        // passes, while "a b" is dropped silently.
        if (!Regex("[a-zA-Z0-9_-]{1,80}").matches(id)) return
        try {
            // The value must be the integer 1; a string "1" does not match.
            if (request.opt("contract_version") != 1) throw FileTransferError("invalid_request")
            val method = request.optString("method") ?: throw FileTransferError("invalid_request")
            val expected = when (method) {
                "begin" -> setOf("transfer_id", "action", "filename", "mime", "size", "title")
                "chunk" -> setOf("transfer_id", "sequence", "data")
                "finish", "cancel" -> setOf("transfer_id")
                "invalidate", "capabilities" -> emptySet()
                else -> throw FileTransferError("invalid_request")
            } + setOf("id", "method", "contract_version")
            // The keys must match exactly; for example, a chunk request carrying an extra "title"
            // or missing "sequence" is rejected.
            if (request.keys().asSequence().toSet() != expected) throw FileTransferError("invalid_request")
            if (method == "invalidate") {
                invalidate()
                reply(success(id, JSONObject().put("status", "canceled")))
                return
            }
            if (method == "capabilities") {
                reply(success(id, JSONObject()
                    .put("contract_version", 1)
                    .put("platform", "android")
                    .put("available", true)
                    .put("save", true)
                    .put("share", sharingEnabled)
                    .put("max_bytes", FileTransferStore.MAX_BYTES)
                    .put("mime_types", JSONArray(listOf("image/jpeg", "application/json", "text/csv")))
                    .put("share_mime_types", JSONArray(listOf("image/jpeg")))))
                return
            }
            val transferId = request.optString("transfer_id")
            if (!Regex("[a-zA-Z0-9_-]{1,80}").matches(transferId)) throw FileTransferError("invalid_request")
            if (method == "cancel") {
                // Replies canceled even when no matching transfer is active, so repeated cancels
                // are harmless.
                active?.takeIf { it.id == transferId }?.let { cancel() }
                reply(success(id, JSONObject().put("status", "canceled")))
                return
            }
            // Applies to begin, chunk and finish while a disk operation is pending.
            if (working) throw FileTransferError("busy")
            if (method == "begin") {
                if (active != null) throw FileTransferError("busy")
                val action = request.getString("action")
                if (action == "share" && !sharingEnabled) throw FileTransferError("unavailable")
                val mime = request.getString("mime")
                if (action != "save" && action != "share") throw FileTransferError("invalid_request")
                if (mime !in setOf("image/jpeg", "application/json", "text/csv") ||
                    action == "share" && mime != "image/jpeg") throw FileTransferError("unsupported_type")
                val sizeValue = request.opt("size")
                // Only JSON integers are accepted; a fractional number or a string fails here.
                if (sizeValue !is Int && sizeValue !is Long) throw FileTransferError("invalid_size")
                val size = sizeValue.toLong()
                // Zero also fails this range and is reported as too_large.
                if (size !in 1..FileTransferStore.MAX_BYTES) throw FileTransferError("too_large")
                FileTransferStore.validateName(request.getString("filename"), mime)
                val title = request.getString("title")
                // Rejects control characters and bidirectional embedding/isolate marks.
                if (title.length > 120 || title.any { it.isISOControl() || it in '\u202a'..'\u202e' || it in '\u2066'..'\u2069' }) throw FileTransferError("invalid_title")
                val current = FileTransferStore.Transfer(transferId, action, request.getString("filename"), mime, size, title)
                // Set before the disk work starts, so a second begin in the meantime gets busy.
                active = current
                phase = "receiving"
                val response = Response(id, reply)
                work(current, response, { store.begin(current) }) {
                    response.deliver(success(id, JSONObject().put("ready", true)))
                    // Each successful step restarts a 60 second idle timeout.
                    armTimeout(current)
                }
                return
            }
            // Chunk and finish need the same, uncanceled transfer.
            val current = active?.takeIf { it.id == transferId && !it.canceled.get() } ?: throw FileTransferError("invalid_state")
            if (phase != "receiving") throw FileTransferError("invalid_state")
            if (method == "chunk") {
                // A sequence outside the Int range fails the cast and counts as an invalid chunk.
                val sequence = request.opt("sequence") as? Int ?: throw FileTransferError("invalid_chunk")
                if (sequence < 0) throw FileTransferError("invalid_chunk")
                val data = request.getString("data")
                val response = Response(id, reply)
                work(current, response, { store.append(current, sequence, data) }) {
                    response.deliver(success(id, JSONObject().put("received", current.received)))
                    armTimeout(current)
                }
                return
            }
            // Leaving receiving blocks further chunks while the file is prepared and delivered.
            phase = "preparing"
            finishReply = Response(id, reply)
            val response = finishReply!!
            work(current, response, { store.prepare(current) }) { present(current) }
        } catch (error: FileTransferError) {
            // Once the id is valid, every failure is answered with an error code.
            reply(failure(id, error.code))
        } catch (_: Exception) {
            reply(failure(id, "invalid_request"))
        }
    }

    /**
     * Runs operation on the disk thread and handles its outcome on the main thread; complete runs
     * only if the transfer is still the active one, uncanceled and the host is open.
     */
    private fun work(item: FileTransferStore.Transfer, response: Response, operation: () -> Unit, complete: () -> Unit) {
        working = true
        workingReply = response
        disk.execute {
            val code = try { operation(); null } catch (error: FileTransferError) {
                error.code
            } catch (_: Exception) { "file_io" }
            main.post {
                working = false
                // A stale result is dropped; its request may already have been answered by cancel.
                if (active !== item || closed) {
                    if (workingReply == response) workingReply = null
                    return@post
                }
                if (item.canceled.get()) {
                    cancel()
                    return@post
                }
                if (workingReply == response) workingReply = null
                if (code != null) {
                    // A store failure coded "canceled" is reported as a canceled status, not an
                    // error.
                    val payload = if (code == "canceled") {
                        success(response.id, JSONObject().put("status", "canceled"))
                    } else {
                        failure(response.id, code)
                    }
                    response.deliver(payload)
                    // Cleared so that the finish run by cancel does not target this response
                    // again.
                    if (finishReply == response) finishReply = null
                    cancel()
                } else complete()
            }
        }
    }

    private fun present(item: FileTransferStore.Transfer) {
        // Allows 10 minutes (600,000 ms) for the share sheet or picker instead of the 60 second
        // step timeout.
        armTimeout(item, 10 * 60_000L)
        if (item.action == "share") {
            val response = finishReply!!
            work(item, response, { store.publishJpeg(item) }) {
                try {
                    actions.share(item.file!!, item.title)
                    // keepFile leaves the published file in place for the share target.
                    finish("opened", keepFile = true)
                } catch (_: Exception) { finishError("share_unavailable") }
            }
            return
        }
        phase = "picker"
        try {
            actions.chooseDestination(item.filename, item.mime) { uri ->
                if (active === item && !item.canceled.get() && !closed) {
                    if (uri == null) finish("canceled")
                    else if (uri.scheme != "content") finishError("invalid_destination")
                    else {
                        destination = uri
                        phase = "writing"
                        val response = finishReply!!
                        work(item, response, { actions.openDestination(uri).use { store.copyTo(item, it) } }) { finish("saved") }
                    }
                } else if (uri?.scheme == "content" && !closed) disk.execute { runCatching { actions.discardDestination(uri) } }
            }
        } catch (_: Exception) {
            finishError("save_unavailable")
        }
    }

    /**
     * Clears all transfer state before queuing I/O and replies last; a picked destination is
     * discarded unless the status is saved, so a canceled or failed write does not leave a partial
     * file.
     */
    private fun finish(status: String, keepFile: Boolean = false) {
        val item = active ?: return
        timeout?.let(main::removeCallbacks)
        timeout = null
        val response = finishReply
        val picked = if (status == "saved") null else destination
        destination = null
        active = null
        phase = "idle"
        finishReply = null
        if (!keepFile || picked != null) disk.execute {
            picked?.let { uri -> runCatching { actions.discardDestination(uri) } }
            if (!keepFile) runCatching { store.discard(item) }
        }
        response?.deliver(success(response.id, JSONObject().put("status", status)))
    }

    /**
     * Takes finishReply before cancel so that cancel's finish does not answer it with canceled;
     * the error code is sent instead.
     */
    private fun finishError(code: String) {
        val response = finishReply
        finishReply = null
        cancel()
        response?.deliver(failure(response.id, code))
    }

    /**
     * Only one timer is pending at a time; the identity check keeps a timer from canceling a later
     * transfer.
     */
    private fun armTimeout(item: FileTransferStore.Transfer, delay: Long = 60_000L) {
        timeout?.let(main::removeCallbacks)
        timeout = Runnable { if (active === item) cancel() }
        main.postDelayed(timeout!!, delay)
    }

    /**
     * Sets the shared canceled flag first so that running disk work and callbacks can see it, then
     * answers any in-flight operation before finish answers the finish request.
     */
    fun cancel() {
        val item = active ?: return
        item.canceled.set(true)
        runCatching { actions.cancelPicker() }
        workingReply?.deliver(success(workingReply!!.id, JSONObject().put("status", "canceled")))
        workingReply = null
        finish("canceled")
    }

    fun invalidate() {
        active?.canceled?.set(true)
        // Marks the transfer canceled at once from any thread, then reruns on the main thread,
        // where the rest of the state is changed.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(::invalidate); return }
        if (closed) return
        cancel()
        disk.execute {
            // Revokes share grants before deleting the shared files.
            runCatching { actions.revokeShares(store.sharedFiles()) }
            runCatching { store.clearShared() }
        }
    }

    fun pause() {
        // Saving and sharing take the user out of the page, so those transfers survive a pause.
        if (phase !in setOf("picker", "writing") && active?.action != "share") cancel()
    }

    fun close() {
        if (closed) return
        // Canceling before shutdown lets the discard tasks queue on the executor before it stops
        // accepting work.
        cancel()
        closed = true
        disk.shutdown()
    }

    /**
     * Reply envelope with the request id and a result object.
     */
    private fun success(id: String, result: JSONObject) = JSONObject()
        .put("id", id).put("result", result).toString()

    /**
     * Error envelope with the request id and an error code.
     */
    private fun failure(id: String, code: String) = JSONObject()
        .put("id", id).put("error", JSONObject().put("code", code)).toString()
}
