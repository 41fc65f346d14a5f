/*
 * Shared fixtures for the bridge tests: the request policy built from this build's origin and
 * bundle pages, that origin and its root page, a looper-driving wait, and helpers that read a
 * reply's `result` object or `error` code.
 */
package dev.evtarix.nativeapp.shared

import android.os.Looper
import dev.evtarix.nativeapp.BuildConfig
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The policy as MainActivity gets it from SharedBundle: this build's origin and the bundle's pages. */
internal val policy = SharedRequestPolicy(BuildConfig.API_ORIGIN, setOf("index.html", "cabinet.html", "privacy.html", "commerce.html"))
internal val origin = BuildConfig.API_ORIGIN
internal val page = "$origin/"

/** Runs the main looper until [done] holds, while the hosts' disk threads work. */
internal fun await(done: () -> Boolean) {
    // Gives up after five seconds, so a reply that never comes fails the test's assertion instead
    // of hanging.
    val end = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < end) {
        // Each pass runs queued main-looper work, then sleeps 5 ms to let disk threads post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One more idle runs even when the condition held from the start, which is how `await { true
    // }` drains the looper once.
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun String.result() = JSONObject(this).getJSONObject("result")
/**
 * Null when the reply has no `error` object.
 */
internal fun String.error() = JSONObject(this).optJSONObject("error")?.getString("code")
