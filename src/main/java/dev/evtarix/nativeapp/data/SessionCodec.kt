/*
 * Turns a StoredSession into JSON text and back. encode writes the session fields, the revealed
 * secret and fixed method, transport and token type labels. It stores any pending meal's body as a
 * raw string. decode rebuilds the grant through HttpNativeApi.grant, then parses and rechecks the
 * pending body. A failed check or a missing or mistyped field throws instead of returning a
 * partial session.
 */
package dev.evtarix.nativeapp.data

import java.time.LocalDate
import org.json.JSONObject

object SessionCodec {
    fun encode(value: StoredSession): String {
        val grant = value.grant
        val session = grant.session
        val json = JSONObject()
            .put("account_id", session.accountId)
            .put("session_id", session.sessionId)
            .put("expires_at", session.expiresAt.toString())
            .put("method", "email")
            .put("transport", "native-v1")
            .put("token_type", "Bearer")
            .put("access_token", grant.secret.reveal())
        // The body goes in as a nested JSON string, not an object, so decode must parse it a
        // second time.
        value.pending?.let { json.put("pending", it.body) }
        return json.toString()
    }

    fun decode(text: String): StoredSession {
        val root = JSONObject(text)
        val grant = HttpNativeApi.grant(root)
        // org.json's isNull is true both for a missing key and for an explicit null, so either
        // means no pending meal.
        val pendingText = if (root.isNull("pending")) null else root.getString("pending")
        // A stored pending meal is only accepted if it still matches the single-item manual contract.
        val pending = pendingText?.let {
            val saved = JSONObject(it)
            require(saved.getString("contract_version") == "kbju.meals.v3")
            // One to 128 letters, digits, underscores or hyphens; a 129-character key or one
            // containing a dot is rejected.
            require(saved.getString("idempotency_key").matches(Regex("[A-Za-z0-9_-]{1,128}")))
            require(saved.getLong("expected_revision") >= 0)
            val meal = saved.getJSONObject("meal")
            val items = meal.getJSONArray("items")
            require(items.length() == 1)
            val item = items.getJSONObject(0)
            require(item.getString("source") == "manual")
            require(item.getString("unit") == "g")
            require(item.getString("basis") == "g")
            val per100 = item.getJSONObject("per_100")
            val draft = MealDraft(
                item.getString("name"),
                item.getString("quantity"),
                per100.get("protein").toString(),
                per100.get("fat").toString(),
                per100.get("carbs").toString(),
                per100.get("kcal").toString(),
                meal.getString("local_time"),
                meal.getString("meal_type"),
            )
            require(draft.valid())
            // The original text is kept as the body, so a later encode writes back the same
            // string.
            PendingMeal(it, LocalDate.parse(meal.getString("meal_date")), draft)
        }
        return StoredSession(grant, pending)
    }
}
