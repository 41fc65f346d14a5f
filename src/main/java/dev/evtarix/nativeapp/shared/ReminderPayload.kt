/*
 * Converts reminder push data between a typed payload and a flat string map. data() builds the
 * map, and parse() checks it strictly against the current time, returning null on any mismatch
 * rather than throwing.
 */
package dev.evtarix.nativeapp.shared

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

data class ReminderPayload(
    val deliveryId: String,
    val bindingId: String,
    val expiresAt: Long,
    val target: String,
    val language: String
) {
    /**
     * The formatter drops milliseconds, so parse(data(), now) gives expiresAt rounded down to the
     * second.
     */
    fun data(): Map<String, String> = mapOf(
        "contract_version" to "1",
        "delivery_id" to deliveryId,
        "binding_id" to bindingId,
        "expires_at" to utc.format(Instant.ofEpochMilli(expiresAt).atOffset(ZoneOffset.UTC)),
        "target" to target,
        "message_key" to "reminder",
        "language" to language
    )

    companion object {
        private val keys = setOf(
            "contract_version",
            "delivery_id",
            "binding_id",
            "expires_at",
            "target",
            "message_key",
            "language"
        )

        fun parse(data: Map<String, String>, now: Long): ReminderPayload? {
            try {
                // Keys must match the set exactly, and every value is capped at 80 characters.
                if (data.keys != keys || data.values.any { it.length > 80 }) return null
                if (data["contract_version"] != "1" || data["message_key"] != "reminder") return null
                val delivery = data.getValue("delivery_id")
                val binding = data.getValue("binding_id")
                val target = data.getValue("target")
                val language = data.getValue("language")
                if (!Regex("nd_[0-9a-f]{32}").matches(delivery) || !validBinding(binding)) return null
                if (target !in setOf("diary", "weight", "home") || language !in setOf("ru", "en")) return null
                // The regex fixes the exact shape first, since the formatter alone would not
                // enforce it.
                if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")
                        .matches(data.getValue("expires_at"))
                ) return null
                // For example, with now at 12:00:00Z, an expiry of 13:00:00Z is accepted and
                // 13:00:01Z is rejected.
                val expires = LocalDateTime.parse(data.getValue("expires_at"), utc)
                    .toInstant(ZoneOffset.UTC)
                    .toEpochMilli()
                // Must expire in the future, at most one hour ahead.
                if (expires <= now || expires - now > 60 * 60_000L) return null
                return ReminderPayload(delivery, binding, expires, target, language)
            } catch (_: Exception) {
                return null
            }
        }

        fun validBinding(id: String): Boolean = Regex("nb_[0-9a-f]{32}").matches(id)

        // With uuuu and STRICT, impossible dates such as 2024-02-30 fail to parse, and the literal
        // Z means the text is read as UTC.
        private val utc = DateTimeFormatter
            .ofPattern("uuuu-MM-dd'T'HH:mm:ss'Z'")
            .withResolverStyle(ResolverStyle.STRICT)
    }
}
