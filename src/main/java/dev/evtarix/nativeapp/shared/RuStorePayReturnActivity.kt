/*
 * Receives a payment-return view link, clears the incoming intent, and passes an accepted link to
 * RuStorePayRuntime before finishing. Subclasses may override enabled, coldStart and forward. On a
 * cold start it also opens MainActivity on a commerce page.
 */
package dev.evtarix.nativeapp.shared

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import dev.evtarix.nativeapp.MainActivity

open class RuStorePayReturnActivity : Activity() {
    protected open fun enabled() = true
    protected open fun coldStart() = isTaskRoot
    protected open fun forward(value: Intent) {
        RuStorePayRuntime().proceed(value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receive(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(source: Intent?) {
        val data = source?.data
        // A link is accepted only when it is enabled, uses the VIEW action and the
        // evtarix-rustore-pay scheme, and is at most 8,192 characters; data is kept here before
        // the intent is cleared.
        val accepted = enabled() && source?.action == Intent.ACTION_VIEW &&
                data?.scheme == "evtarix-rustore-pay" && data.toString().length <= 8_192
        // Clear the incoming payload so it is not kept on the activity's intent.
        source?.data = null
        source?.replaceExtras(null as Bundle?)
        source?.clipData = null
        source?.selector = null
        if (!accepted) {
            finish()
            return
        }
        runCatching { CommerceNavigation(this).markPending() }
        try {
            // Marking pending and forwarding each swallow their own failures, so the cold-start
            // launch and finish still run.
            runCatching { forward(Intent(Intent.ACTION_VIEW, data)) }
            if (coldStart()) startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://app.example/commerce.html"))
            )
        } finally { finish() }
    }
}
