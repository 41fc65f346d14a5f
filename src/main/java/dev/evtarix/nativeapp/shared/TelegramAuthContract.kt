package dev.evtarix.nativeapp.shared

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

object TelegramAuthContract {
    const val HOST = "app.example"
    const val ORIGIN = "https://$HOST"
    const val LAUNCH_PATH = "/telegram-login.html"
    const val CALLBACK_PATH = "/android/telegram/callback"
    /**
     * Five minutes.
     */
    const val TIMEOUT_MS = 300_000L

    private val idPattern = Regex("")
    private val attemptPattern = Regex("")
    private val codePattern = Regex("")

    class Request(val id: String, val method: String, val attemptId: String, val url: String?)
    class Callback(val attemptId: String, val returnCode: String)

    fun parseRequest(raw: String): Request? {
        return try {
            // Input longer than 2,048 characters is rejected before JSON parsing.
            if (raw.length > 2_048) return null
            val json = JSONObject(raw)
            // The `as? String` casts turn non-string values into null, so a numeric id or
            // attempt_id is rejected rather than converted.
            val id = json.opt("") as? String
            val method = json.opt("method") as? String
            val attemptId = json.opt("attempt_id") as? String
            // The login methods must also carry url, and the cancel method must not. Any extra or
            // missing key fails the set equality check below.
            val keys = setOf("contract_version", "", "method", "attempt_id") +
                if (method in setOf("telegramLogin", "telegramMiniAppLogin")) {
                    setOf("url")
                } else {
                    emptySet()
                }
            // telegramMiniAppLogin needs version 2 and every other method needs 1. The comparison
            // is against an Int, so a string such as "2" fails.
            val contractVersion = if (method == "telegramMiniAppLogin") 2 else 1
            if (
                json.opt("contract_version") != contractVersion ||
                id == null || !idPattern.matches(id) ||
                method !in setOf("telegramLogin", "telegramMiniAppLogin", "cancelTelegramLogin") ||
                attemptId == null || !attemptPattern.matches(attemptId) ||
                json.keys().asSequence().toSet() != keys
            ) {
                null
            } else if (method != "cancelTelegramLogin" && json.opt("url") !is String) {
                null
            } else {
                // method cannot be null here, because the membership check above already passed.
                Request(id, method!!, attemptId, json.opt("url") as? String)
            }
        } catch (_: Exception) {
            null
        }
    }

    fun validLaunch(url: String, attemptId: String): Boolean {
        // The launch fragment must name the same attempt as the request that started it.
        val fields = fragment(url, LAUNCH_PATH, "launch_code") ?: return false
        return fields["attempt_id"] == attemptId
    }

    // Accepts a mini app link only when attemptId matches the hash of its start token.
    fun directLaunch(url: String, attemptId: String): String? {
        val match = Regex("""https://t\.me/sample_login_bot\?startapp=svlogin_([A-Za-z0-9_-]{43})""")
            .matchEntire(url) ?: return null
        val start = match.groupValues[1]
        // The start token is hashed as US-ASCII with a fixed prefix, each digest byte is formatted
        // and joined, and the first 32 characters must match attemptId after the prefix.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("example-direct-v1:$start".toByteArray(Charsets.US_ASCII))
            .joinToString("") { "".format(it) }
        val expected = "" + digest.take(32)
        if (attemptId != expected) return null
        // The link is rebuilt from the matched token alone.
        return "tg://resolve?domain=sample_login_bot&startapp=svlogin_$start"
    }

    /**
     * Exact string match, so a trailing slash, query or fragment fails.
     */
    fun directCallback(url: String?): Boolean = url == ORIGIN + CALLBACK_PATH

    fun parseCallback(url: String): Callback? {
        val fields = fragment(url, CALLBACK_PATH, "return_code") ?: return null
        // getValue cannot throw here, because fragment already required exactly these two keys.
        return Callback(fields.getValue("attempt_id"), fields.getValue("return_code"))
    }

    private fun fragment(url: String, path: String, codeField: String): Map<String, String>? {
        return try {
            if (url.length > 512) return null
            val uri = URI(url)
            if (
                uri.scheme != "https" ||
                uri.rawAuthority != HOST ||
                uri.rawPath != path ||
                uri.rawQuery != null
            ) {
                null
            } else {
                // A missing fragment gives an empty list, which then fails the two-field check.
                val raw = uri.rawFragment?.split(*charArrayOf()) ?: emptyList()
                val parts = raw.map { it.split(*charArrayOf(), limit = 2) }
                if (parts.size != 2 || parts.any { it.size != 2 }) {
                    null
                } else {
                    // A repeated key collapses into one entry, so the key-set check then fails.
                    val fields = parts.associate { it[0] to it[1] }
                    if (fields.keys != setOf("attempt_id", codeField) ||
                        !attemptPattern.matches(fields.getValue("attempt_id")) ||
                        !codePattern.matches(fields.getValue(codeField))
                    ) {
                        null
                    } else {
                        fields
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The reply echoes the request id so the caller can match it to its request.
     */
    fun result(id: String, result: JSONObject): String = JSONObject()
        .put("", id)
        .put("result", result)
        .toString()

    fun error(id: String, code: String): String = JSONObject()
        .put("", id)
        .put("error", JSONObject().put("code", code))
        .toString()
}
