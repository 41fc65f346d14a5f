/*
 * Validates a small JSON haptic request from the page and turns it into a HapticFeedbackConstants
 * value for the injected perform callback. receive rejects requests that come from outside the
 * foreground main frame, fail the policy origin or document checks, or are over 256 characters
 * long. It then requires contract_version 1 and an exact key set for each method. It returns false
 * on any rejection, otherwise perform's result.
 */
package dev.evtarix.nativeapp.shared

import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import org.json.JSONObject

internal class HapticHost(
    private val policy: SharedRequestPolicy,
    private val perform: (Int) -> Boolean,
    private val clock: () -> Long = SystemClock::uptimeMillis,
) {
    private var lastDispatchAt: Long? = null

    fun receive(raw: String, origin: String, document: String?, mainFrame: Boolean, foreground: Boolean): Boolean {
        if (!mainFrame || !foreground || !policy.sameOrigin(origin) || !policy.document(document) ||
            raw.length > 256) return false
        val root = try { JSONObject(raw) } catch (_: Exception) { return false }
        // opt gives an Int for a literal 1, so 1.0 (a Double) or "1" (a String) fails this
        // equality.
        if (root.opt("contract_version") != 1) return false
        val method = root.opt("method") as? String ?: return false
        // The exact set comparisons below reject missing or extra fields, for example an impact
        // request that also carries a type key.
        val keys = root.keys().asSequence().toSet()
        // HapticFeedbackConstants value passed to perform
        val constant = when (method) {
            "impact" -> if (keys != setOf("contract_version", "method", "style")) return false else when (root.opt("style")) {
                "light" -> HapticFeedbackConstants.VIRTUAL_KEY
                "medium", "rigid" -> HapticFeedbackConstants.CONTEXT_CLICK
                "heavy" -> HapticFeedbackConstants.LONG_PRESS
                "soft" -> HapticFeedbackConstants.CLOCK_TICK
                else -> return false
            }
            "selection" -> if (keys != setOf("contract_version", "method")) return false else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.CLOCK_TICK
            "notification" -> {
                if (keys != setOf("contract_version", "method", "type")) return false
                when (root.opt("type")) {
                    "success" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
                    "warning" -> HapticFeedbackConstants.LONG_PRESS
                    "error" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
                    else -> return false
                }
            }
            else -> return false
        }
        val now = clock()
        // The first call passes because lastDispatchAt is null; with a last dispatch at 100 and
        // now at 115, the 15 ms gap is under 20, so it returns false and keeps 100.
        if (lastDispatchAt?.let { now - it < 20 } == true) return false
        // The timestamp is recorded before perform, so even a dispatch that perform reports as
        // failed starts the 20 ms window.
        lastDispatchAt = now
        return perform(constant)
    }
}
