/*
 * Stores notification state in a JSON file: the installation id, whether permission was asked, a
 * SHA-256 hash of the push token, the current binding, and the reminder deliveries already shown.
 * It uses that state to decide which reminders may be delivered and which taps resolve to a
 * target. Every change rewrites the whole file through persist. Callers must echo back a ticket,
 * and bind and registrationTicket refuse if it has since rotated. A failed load or write clears
 * the binding and seen entries, calls cancelShown and marks the store unusable.
 */
package dev.evtarix.nativeapp.shared

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NotificationStateStore(
    private val file: File,
    private val cancelShown: () -> Unit = {},
) {
    private var installation = "ni_" + UUID.randomUUID().toString().replace("-", "")
    private val seen = linkedMapOf<String, ReminderPayload>()
    private var asked = false
    private var tokenHash: String? = null
    private var binding: String? = null
    // Rotated by documentChanged, registrationTicket, recordToken, clearBinding and failed writes,
    // so a caller holding an older value is refused.
    private var ticket = newTicket()
    private var usable = true

    init {
        try {
            if (file.exists()) require(file.length() <= 2_000_000)
            if (file.exists()) {
                val root = JSONObject(file.readText())
                require(root.getInt("version") == 1)
                installation = root.getString("installation").also { require(Regex("ni_[0-9a-f]{32}").matches(it)) }
                asked = root.getBoolean("permission_asked")
                tokenHash = root.optString("token_hash").takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                binding = root.optString("binding").takeIf { ReminderPayload.validBinding(it) }
                // A binding without a token hash fails the load and sends the store into the
                // unusable state.
                require(binding == null || tokenHash != null)
                val entries = root.getJSONArray("seen")
                require(entries.length() <= 4096)
                for (i in 0 until entries.length()) {
                    val item = entries.getJSONObject(i)
                    // Entries are reparsed against the current time, and any that parse rejects or
                    // that belong to another binding are silently dropped.
                    ReminderPayload.parse(item.keys().asSequence().associateWith(item::getString), System.currentTimeMillis())
                        ?.takeIf { it.bindingId == binding }
                        ?.let { seen[it.deliveryId] = it }
                }
            } else persist()
        } catch (e: Exception) {
            // Corrupt or unreadable state: drop everything and stay unusable until the next successful write.
            binding = null
            seen.clear()
            tokenHash = null
            usable = false
            runCatching { cancelShown() }
        }
    }

    @Synchronized
    fun installationId(): String = installation

    @Synchronized
    fun permissionAsked(): Boolean = asked

    @Synchronized
    fun markPermissionAsked() {
        asked = true
        persist()
    }

    @Synchronized
    fun generationTicket(): String = ticket

    @Synchronized
    fun usable(): Boolean = usable

    fun bind(id: String, expectedTicket: String): Boolean {
        synchronized(this) {
            // Binding requires an unchanged ticket and a recorded token.
            if (!usable || expectedTicket != ticket || tokenHash == null || !ReminderPayload.validBinding(id)) return false
            // Switching to a different id discards seen deliveries and cancels shown
            // notifications, while the same id only rewrites the file.
            if (binding != id) {
                binding = id
                seen.clear()
                cancelShown()
            }
            persist()
        }
        return true
    }

    @Synchronized
    fun documentChanged() {
        ticket = newTicket()
    }

    fun registrationTicket(token: String, expectedTicket: String): String? = synchronized(this) {
        if (!usable || ticket != expectedTicket) return null
        recordToken(token)
        // The caller must pass this new ticket to bind. Any ticket set inside recordToken is
        // overwritten here.
        newTicket().also { ticket = it }
    }

    @Synchronized
    fun clearBinding() {
        ticket = newTicket()
        binding = null
        seen.clear()
        try { persist() } finally { cancelShown() }
    }

    @Synchronized
    fun recordToken(token: String): Boolean {
        // Tokens must be 1 to 4096 characters in codes 33 to 126, which excludes spaces. Otherwise
        // the require throws.
        require(token.length in 1..4096 && token.all { it.code in 33..126 })
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Re-recording the same token changes nothing, not even the ticket.
        if (digest == tokenHash) return false
        ticket = newTicket()
        binding = null
        seen.clear()
        cancelShown()
        tokenHash = digest
        persist()
        return true
    }

    fun deliver(payload: ReminderPayload, now: Long, allowed: () -> Boolean, show: () -> Unit): Boolean = synchronized(this) {
        // The payload must expire within the next hour: with now 0, an expiresAt of 3,600,000
        // passes and 3,600,001 fails. allowed() runs only after the other checks pass.
        if (!usable || binding != payload.bindingId || payload.expiresAt <= now ||
            payload.expiresAt - now > 3_600_000 || !allowed()) return false
        // Pruning expired entries first frees room under the 4096 cap.
        seen.entries.removeAll { it.value.expiresAt <= now }
        if (seen.containsKey(payload.deliveryId) || seen.size >= 4096) return false
        seen[payload.deliveryId] = payload
        // Persisting before show means a write failure throws before anything is displayed.
        persist()
        show()
        return true
    }

    // A tap resolves only for a recorded delivery under the current binding that is still inside
    // the one-hour window.
    @Synchronized
    fun targetForTap(delivery: String?, bindingId: String?, now: Long): String? =
        if (!usable || binding == null || binding != bindingId)
            null
        else delivery?.let { seen[it] }?.takeIf { it.bindingId == binding && it.expiresAt > now && it.expiresAt - now <= 3_600_000 }?.target

    private fun persist() {
        val root = JSONObject().put("version", 1)
            .put("installation", installation).put("permission_asked", asked)
            .put("binding", binding ?: JSONObject.NULL)
            .put("token_hash", tokenHash ?: JSONObject.NULL)
            .put("seen", JSONArray(seen.values.map { JSONObject(it.data()) }))
        val temp = File(file.parentFile, "${file.name}.tmp")
        try {
            if (!file.parentFile!!.isDirectory) check(file.parentFile!!.mkdirs()) { "storage" }
            // Write to a synced temporary file, then atomically replace the state file.
            FileOutputStream(temp).use { stream ->
                stream.write(root.toString().toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            usable = true
        } catch (e: Exception) {
            usable = false
            binding = null
            seen.clear()
            ticket = newTicket()
            runCatching { file.delete() }
            runCatching { temp.delete() }
            runCatching { cancelShown() }
            // Throws IllegalStateException to the caller after the cleanup.
            error("notification_storage_unavailable")
        }
    }

    private fun newTicket() = "nt_" + UUID.randomUUID().toString().replace("-", "")
}
