/*
 * Keeps a single boolean flag in private shared preferences: markPending sets it, consume reads it
 * and clears it when set, and accepts matches only the exact RETURN_URL string.
 */
package dev.evtarix.nativeapp.shared

import android.content.Context

internal class CommerceNavigation(context: Context) {
    private val preferences = context.getSharedPreferences("commerce-navigation", Context.MODE_PRIVATE)

    fun markPending() { check(preferences.edit().putBoolean(KEY, true).commit()) }
    fun clear() { check(preferences.edit().remove(KEY).commit()) }
    /**
     * A true read clears the key at once, so each markPending yields at most one true.
     */
    fun consume(): Boolean = preferences.getBoolean(KEY, false).also { if (it) clear() }

    companion object {
        const val RETURN_URL = "https://app.example/commerce.html"
        private const val KEY = "return-to-orders"
        fun accepts(url: String?) = url == RETURN_URL
    }
}
