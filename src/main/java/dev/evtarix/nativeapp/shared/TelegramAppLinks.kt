/*
 * Reports whether Android app links for one hard-coded host are usable by this app, returning null
 * when they are or a reason code when not. `unavailableReason` reads the live domain-verification
 * state and passes plain values to `reason`, so the decision logic in `reason` can run without a
 * system service.
 */
package dev.evtarix.nativeapp.shared

import android.content.Context
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Build

object TelegramAppLinks {
    fun unavailableReason(context: Context): String? {
        // DomainVerificationManager exists only from API 31 (S), so older versions return before
        // touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "unsupported_android_version"
        return try {
            val state = context.getSystemService(DomainVerificationManager::class.java)
                ?.getDomainVerificationUserState(context.packageName)
            // A missing service or state becomes false and a null map, which `reason` reports as
            // unverified.
            reason(
                Build.VERSION.SDK_INT,
                state?.isLinkHandlingAllowed == true,
                state?.hostToStateMap,
            )
        } catch (_: Exception) {
            "app_link_unverified"
        }
    }

    internal fun reason(
        sdk: Int,
        linkHandlingAllowed: Boolean,
        hostStates: Map<String, Int>?,
    ): String? {
        if (sdk < Build.VERSION_CODES.S) return "unsupported_android_version"
        // Both conditions are required: the user must allow link handling and the host must be in
        // the verified state.
        return if (linkHandlingAllowed &&
            hostStates?.get("app.example") == DomainVerificationUserState.DOMAIN_STATE_VERIFIED
        ) {
            null
        } else {
            "app_link_unverified"
        }
    }
}
