package dev.evtarix.nativeapp.shared

import android.os.Build
import android.os.SystemClock
import org.json.JSONObject

internal class HapticHost(
    private val policy: SharedRequestPolicy,
    private val perform: (Int) -> Boolean,
    private val clock: () -> Long = SystemClock::uptimeMillis,
) {
    private var lastDispatchAt: Long? = null

    fun receive(raw: String, origin: String, document: String?, mainFrame: Boolean, foreground: Boolean): Boolean {
        // Only main-frame, foreground, same-origin requests for the accepted document, at most 256
        // characters, are parsed.
        if (!mainFrame || !foreground || !policy.sameOrigin(origin) || !policy.document(document) ||
            raw.length > 256) return false
        val root = try { JSONObject(raw) } catch (_: Exception) { return false }
        // Must be the integer 1; "1" or 1.0 is rejected.
        if (root.opt("contract_version") != 1) return false
        val method = root.opt("method") as? String ?: return false
        // Each method needs exactly its listed keys, and any extra key rejects the call.
        val keys = root.keys().asSequence().toSet()
        // HapticFeedbackConstants value passed to perform
        val constant = when (method) {
            "impact" -> if (keys != setOf("contract_version", "method", "style")) return false else when (root.opt("style")) {
                "light" -> 1
                "medium", "rigid" -> 6
                "heavy" -> 0
                "soft" -> 4
                else -> return false
            }
            "selection" -> if (keys != setOf("contract_version", "method")) return false else
                if (Build.VERSION.SDK_INT >= 34) 26 else 4
            "notification" -> {
                if (keys != setOf("contract_version", "method", "type")) return false
                when (root.opt("type")) {
                    "success" -> if (Build.VERSION.SDK_INT >= 30) 16 else 1
                    "warning" -> 0
                    "error" -> if (Build.VERSION.SDK_INT >= 30) 17 else 0
                    else -> return false
                }
            }
            else -> return false
        }
        val now = clock()
        // At most one dispatch per 20 ms: after one at 100, a call at 115 is dropped and one at
        // 120 passes. Dropped or rejected calls leave the timestamp unchanged.
        if (lastDispatchAt?.let { now - it < 20 } == true) return false
        lastDispatchAt = now
        return perform(constant)
    }
}
