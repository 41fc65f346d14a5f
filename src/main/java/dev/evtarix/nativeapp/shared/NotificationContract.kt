/*
 * Parses and builds the JSON messages of a versioned notification bridge. parse turns raw request
 * text into a Request, or null on any size, shape, key or format mismatch. state builds the status
 * object, and result and error wrap a reply under the request id.
 */
package dev.evtarix.nativeapp.shared

import org.json.JSONObject

internal object NotificationContract {
    data class Request(
        val id: String,
        val method: String,
        val binding: String? = null,
        val ticket: String? = null,
    )

    fun parse(raw: String): Request? {
        if (raw.length > 2_048) return null
        return try {
            val root = JSONObject(raw)
            // The cast needs id to be a JSON string; a numeric id throws ClassCastException, which
            // the catch turns into null.
            val id = root.get("id") as String
            val method = root.getString("method")
            // setBinding must carry exactly binding_id and binding_ticket on top of the three base
            // keys, and every other method allows only the base keys.
            val expected = setOf("id", "method", "contract_version") +
                if (method == "setBinding") setOf("binding_id", "binding_ticket") else emptySet()
            if (!Regex("[a-zA-Z0-9_-]{1,64}").matches(id) || root.opt("contract_version") != 1 ||
                method !in setOf("capabilities", "status", "requestPermission", "getRegistration", "setBinding", "clearBinding") ||
                root.keys().asSequence().toSet() != expected
            ) return null
            if (method == "setBinding") {
                val binding = root.getString("binding_id")
                val ticket = root.getString("binding_ticket")
                // The ticket must be nt_ followed by exactly 32 lowercase hex digits, while the
                // binding format is left to ReminderPayload.validBinding.
                if (!ReminderPayload.validBinding(binding) || !Regex("nt_[0-9a-f]{32}").matches(ticket)) return null
                Request(id, method, binding, ticket)
            } else Request(id, method)
        } catch (_: Exception) { null }
    }

    /**
     * Fields depend on each other: installation_id appears only when reason is null, and
     * registration and binding_ticket also need permission "granted" and a token. For example,
     * reason null, permission granted and token null give null for both. An unrecognized
     * permission string is reported as "default".
     */
    fun state(
        reason: String?,
        permission: String,
        installation: String? = null,
        token: String? = null,
        ticket: String? = null,
    ) = JSONObject()
        .put("contract_version", 1)
        .put("platform", "android")
        .put("available", reason == null)
        .put("reason", reason ?: JSONObject.NULL)
        .put("permission", permission.takeIf { it in setOf("granted", "denied", "default") } ?: "default")
        .put("installation_id", if (reason == null) installation ?: JSONObject.NULL else JSONObject.NULL)
        .put(
            "registration",
            if (reason == null && permission == "granted" && token != null) JSONObject().put("token", token)
            else JSONObject.NULL,
        )
        .put("binding_ticket", if (reason == null && permission == "granted" && token != null) ticket ?: JSONObject.NULL else JSONObject.NULL)

    /**
     * Both builders return serialized strings that echo the request id.
     */
    fun result(id: String, result: JSONObject) = JSONObject().put("id", id).put("result", result).toString()
    fun error(id: String, code: String) = JSONObject().put("id", id).put("error", JSONObject().put("code", code)).toString()
}
