/*
 * Answers JSON requests posted from a web page: it checks where each came from and its exact
 * shape, runs one of three methods through the Actions callbacks, and replies with JSON that
 * echoes the request id. The policy judges origin and document, while Actions supplies foreground
 * state, the active document and the share and settings operations. Replies are either {id,
 * result} or {id, error:{code}}.
 */
package dev.evtarix.nativeapp.shared

import java.net.URI
import org.json.JSONException
import org.json.JSONObject

class PlatformActionsHost(private val policy: SharedRequestPolicy, private val actions: Actions, private val sharingEnabled: Boolean = true) {
    interface Actions {
        fun isForeground(): Boolean
        fun activeDocument(): String?
        fun shareText(text: String, title: String)
        fun openSettings(language: String)
    }

    // Only requests from the active main-frame document of the trusted origin are answered.
    fun receive(raw: String, origin: String, document: String?, mainFrame: Boolean, reply: (String) -> Unit) {
        // Failing any source check, or going over 40,000 characters, returns with no reply at all.
        if (!mainFrame || !policy.sameOrigin(origin) || !policy.document(document) || document != actions.activeDocument() || raw.length > 40_000) return
        val request = try { JSONObject(raw) } catch (_: Exception) { return }
        val id = request.optString("id")
        // Every reply echoes the id, so it is checked before anything can be answered; a missing
        // id reads as the empty string and fails this pattern.
        if (!Regex("[A-Za-z0-9_]{1,80}").matches(id)) return
        try {
            // Only an integer 1 passes; the string "1" or the number 1.0 is an invalid_request.
            if (request.opt("contract_version") != 1) throw IllegalArgumentException()
            val method = request.getString("method")
            val fields = when (method) {
                "capabilities" -> emptySet()
                "shareText" -> setOf("text", "title", "url")
                "openSettings" -> setOf("lang")
                else -> throw IllegalArgumentException()
            }
            // The key set must match exactly, so for shareText it is id, method, contract_version,
            // text, title and url, and an extra or missing key fails.
            require(request.keys().asSequence().toSet() == fields + setOf("id", "method", "contract_version"))
            // Capabilities are answered even in the background, and share_text reports the
            // constructor flag.
            if (method == "capabilities") return receiveResult(reply, id, JSONObject().put("available", true).put("share_text", sharingEnabled).put("device_settings", true))
            if (!actions.isForeground()) return receiveError(reply, id, "unavailable")
            if (method == "shareText") {
                if (!sharingEnabled) return receiveError(reply, id, "unavailable")
                // Each field must be a JSON string, so a number or null in any of them is an
                // invalid_request.
                listOf("text", "title", "url").forEach { require(request.opt(it) is String) }
                val text = request.getString("text")
                val title = request.getString("title")
                val url = request.getString("url")
                require(validText(text, title, url))
                // Blank parts are dropped: text "Hi" with an empty url shares "Hi", while both
                // non-blank give "Hi\nurl".
                actions.shareText(listOf(text, url).filter(String::isNotBlank).joinToString("\n"), title)
            } else {
                val language = request.getString("lang")
                require(language in setOf("ru", "en"))
                actions.openSettings(language)
            }
            // Both methods report opened once the action call returns without throwing.
            receiveResult(reply, id, JSONObject().put("status", "opened"))
        } catch (_: IllegalArgumentException) {
            receiveError(reply, id, "invalid_request")
        } catch (_: JSONException) {
            receiveError(reply, id, "invalid_request")
        } catch (_: Exception) {
            // Any other exception, such as one thrown by an Actions call, is reported as
            // unavailable.
            receiveError(reply, id, "unavailable")
        }
    }

    private fun receiveResult(reply: (String) -> Unit, id: String, result: JSONObject) =
        reply(JSONObject().put("id", id).put("result", result).toString())

    private fun receiveError(reply: (String) -> Unit, id: String, code: String) =
        reply(JSONObject().put("id", id).put("error", JSONObject().put("code", code)).toString())

    companion object {
        // Matches C0 controls other than tab, line feed and carriage return, plus DEL, the C1
        // controls, and the bidirectional embedding, override and isolate characters.
        private val unsafe = Regex("[\\u0000-\\u0008\\u000b\\u000c\\u000e-\\u001f\\u007f-\\u009f\\u202a-\\u202e\\u2066-\\u2069]")
        fun validText(text: String, title: String, url: String): Boolean {
            // Text is limited in UTF-8 bytes, but title and url in UTF-16 chars; the title also
            // rejects line breaks, which the unsafe set lets through.
            if (text.toByteArray(Charsets.UTF_8).size > 16_384 || title.length > 120 ||
                url.length > 2048 || unsafe.containsMatchIn(text + title + url) || title.any { it == '\n' || it == '\r' }
            ) return false
            // At least one of text and url must have content, so a title alone is refused.
            if (text.isBlank() && url.isBlank()) return false
            if (url.isNotEmpty()) {
                return try {
                    val value = URI(url)
                    value.scheme == "https" && !value.host.isNullOrBlank() && value.rawUserInfo == null && value.port in setOf(-1, 443)
                } catch (_: Exception) { false }
            }
            return true
        }
    }
}
