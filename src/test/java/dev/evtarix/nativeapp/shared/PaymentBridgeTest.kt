/*
 * Tests the browser checkout host (`PaymentReturnHost`) and the store purchase host
 * (`RuStorePayHost`) together. Both hosts share one `PaymentLaunchGate`, so an open checkout
 * blocks a store purchase and the reverse. Checkout requests are answered only later, when the
 * callback link returns, the app resumes after leaving, or the injected clock passes the timeout.
 * Fake actions record opened URLs and recovery marks: `markRecovery` increments `recovery` and
 * `clearRecovery` resets it. The store host talks to a real `RuStorePayRuntime`, which in these
 * tests ends purchases as unavailable and finds nothing paid. Requests go through `call`, which
 * idles the looper once and returns the newest reply or null.
 */
package dev.evtarix.nativeapp.shared

import android.app.Application
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import dev.evtarix.nativeapp.BuildConfig
import dev.evtarix.nativeapp.MainActivity
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentBridgeTest {
    /**
     * The allowed checkout hosts come from the build as a comma-separated list.
     */
    private val hosts = BuildConfig.CHECKOUT_HOSTS.split(',').toSet()
    /**
     * A valid attempt id is `pa_` followed by 32 lowercase hex characters; shorter ids such as
     * `pa_1` are refused.
     */
    private val attempt = "pa_" + "ab".repeat(16)
    private val checkout = "https://yoomoney.ru/checkout/payments?orderId=7"
    /**
     * The checkout host reads time through a lambda, so a test can jump `elapsed` straight to the
     * timeout.
     */
    private var elapsed = 0L
    private var recovery = 0
    private val opened = mutableListOf<String>()
    /**
     * One gate for both hosts keeps only one payment launch open at a time.
     */
    private val gate = PaymentLaunchGate()
    private val replies = mutableListOf<String>()
    private val checkoutActions = object : PaymentReturnHost.Actions {
        override fun isForeground() = true
        override fun document() = page
        override fun appLinkVerified() = true
        override fun markRecovery() { recovery++ }
        override fun clearRecovery() { recovery = 0 }
        override fun openBrowser(url: String) { opened += url }
    }
    /**
     * Built as enabled, with the build's distribution channel, the shared gate and the test clock.
     */
    private val payments = PaymentReturnHost(policy, true, hosts, checkoutActions, BuildConfig.DISTRIBUTION_CHANNEL, gate) { elapsed }
    private val runtime = RuStorePayRuntime()
    private var foreground = true
    private val ruStoreActions = object : RuStorePayHost.Actions {
        override fun document() = page
        override fun foreground() = foreground
        override fun markRecovery() { recovery++ }
        override fun purchase(request: RuStorePayHost.Purchase, done: (RuStorePayHost.Outcome) -> Unit) = runtime.purchase(request, done)
        override fun query(method: String, fields: JSONObject, done: (JSONObject?) -> Unit) = runtime.query(method, fields, done)
        override fun invalidate() = runtime.invalidate()
    }
    /**
     * Built with the build's own distribution channel and enable flag, so capabilities report it
     * available here.
     */
    private val ruStore = RuStorePayHost(policy, BuildConfig.DISTRIBUTION_CHANNEL, BuildConfig.RUSTORE_PAY_ENABLED, ruStoreActions, gate)

    /**
     * `await { true }` only idles the looper once, so a request that is still pending returns null
     * instead of a reply.
     */
    private fun call(receive: (String, String, String?, Boolean, (String) -> Unit) -> Unit, method: String, fields: String = ""): String? {
        val count = replies.size
        receive("""{"id":"p1","contract_version":1,"method":"$method"$fields}""", origin, page, true, replies::add)
        await { true }
        return replies.drop(count).lastOrNull()
    }

    private fun open(id: String = attempt, url: String = checkout) =
        call(payments::receive, "open", ""","attempt_id":"$id","url":"$url"""")

    /**
     * Starts with a comma so it can be spliced after the `method` field of a request.
     */
    private val order = ""","order_id":"ord-1","product_id":"pro.month","app_user_id":"user_1""""

    @Test
    fun checkoutOpensInTheBrowserAndEndsOnItsCallback() {
        val capabilities = call(payments::receive, "capabilities")!!.result()
        assertTrue(capabilities.getBoolean("available"))
        // The reply names the one contract version that requests may use.
        assertEquals(1, capabilities.get("contract_version"))
        assertEquals("universal_apk", capabilities.getString("distribution"))
        // Opening gives no immediate reply; the answer comes when the checkout ends.
        assertNull(open())
        assertEquals(listOf(checkout), opened)
        assertEquals(1, recovery)
        // A callback for a different attempt is ignored; only the matching one produces `returned`
        // and clears recovery.
        payments.returned(PaymentReturnHost.CALLBACK + "#attempt_id=pa_" + "cd".repeat(16))
        payments.returned(PaymentReturnHost.CALLBACK + "#attempt_id=$attempt")
        await { true }
        assertEquals("returned", replies.last().result().getString("status"))
        assertEquals(0, recovery)
    }

    @Test
    fun ruStoreReturnOpensTheCommercePageOnTheShellsOrigin() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The return scheme starts another activity whose data the commerce navigation accepts and
        // consumes.
        Robolectric.buildActivity(RuStorePayReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("evtarix-rustore-pay://return"))).setup()
        val data = shadowOf(app).nextStartedActivity.dataString
        assertTrue(CommerceNavigation.accepts(data))
        assertTrue(CommerceNavigation(app).consume())
        // The restored document is the commerce page on this build's origin.
        assertEquals("$origin/commerce.html", policy.restoredDocument(data)?.substringBefore('?'))
    }

    @Test
    fun appLinksAreVerifiedAndHandledOnTheCallbacksHost() {
        val host = URI(PaymentReturnHost.CALLBACK).host
        assertEquals(TelegramAuthContract.HOST, host)
        // No reason is given when the callback host itself is verified; verification of another
        // host alone yields `app_link_unverified`.
        assertNull(TelegramAppLinks.reason(35, true, mapOf(host to DomainVerificationUserState.DOMAIN_STATE_VERIFIED)))
        assertEquals("app_link_unverified", TelegramAppLinks.reason(35, true, mapOf("other.example" to DomainVerificationUserState.DOMAIN_STATE_VERIFIED)))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both the payment callback and the Telegram callback link must resolve to MainActivity.
        for (callback in listOf(PaymentReturnHost.CALLBACK, TelegramAuthContract.ORIGIN + TelegramAuthContract.CALLBACK_PATH)) {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        }
    }

    @Test
    fun checkoutRefusesBadUrlsReusedAttemptsAndASecondLaunch() {
        // Refused: plain http, another host, a non-default port, a fragment, an encoded newline,
        // and user info in the authority.
        for (url in listOf("http://yoomoney.ru/", "https://evil.example/", "https://yoomoney.ru:444/", "https://yoomoney.ru/#f", "https://yoomoney.ru/a%0a", "https://u@yoomoney.ru/"))
            assertFalse(url, PaymentReturnHost.validCheckout(url, hosts))
        // A callback with any extra parameter yields no attempt.
        assertNull(PaymentReturnHost.callbackAttempt(PaymentReturnHost.CALLBACK + "#attempt_id=$attempt&x=1"))
        assertEquals("invalid_request", open(url = "https://evil.example/pay")!!.error())
        assertEquals("invalid_request", open(id = "pa_1")!!.error())
        // This open holds the gate for the next checks.
        open()
        assertEquals("busy", open(id = "pa_" + "ef".repeat(16))!!.error())
        // The shared gate makes a store purchase busy while a checkout is open.
        assertEquals("busy", call(ruStore::receive, "purchase", order)!!.error())
        assertEquals("cancelled", call(payments::receive, "cancel")!!.result().getString("status"))
        // After a cancel, the same attempt id cannot be opened again.
        assertEquals("invalid_request", open()!!.error())
        assertEquals("invalid_request", call(payments::receive, "capabilities", ""","extra":1""")!!.error())
    }

    @Test
    fun checkoutResumesAfterLeavingAndTimesOutKeepingRecovery() {
        open()
        // A resume without leaving the app first does not end the attempt.
        payments.resumed()
        payments.leftApp()
        payments.resumed()
        await { true }
        assertEquals("resumed", replies.last().result().getString("status"))
        open(id = "pa_" + "ef".repeat(16))
        // Jumping the clock to the timeout makes even a matching callback end as `timeout`.
        elapsed = PaymentReturnHost.TIMEOUT_MS
        payments.returned(PaymentReturnHost.CALLBACK + "#attempt_id=pa_" + "ef".repeat(16))
        await { true }
        assertEquals("timeout", replies.last().result().getString("status"))
        // The timeout keeps the recovery mark instead of clearing it.
        assertEquals(1, recovery)
        val navigation = CommerceNavigation(ApplicationProvider.getApplicationContext())
        navigation.markPending()
        assertTrue(navigation.consume())
        // A pending mark is consumed once; the second consume finds nothing.
        assertFalse(navigation.consume())
    }

    @Test
    fun checkoutIsUnavailableWhenDisabledOrForAnotherDistribution() {
        // Uses the constructor defaults for distribution, gate and clock; the disabled flag yields
        // `provider_not_configured`.
        val off = PaymentReturnHost(policy, false, hosts, checkoutActions)
        assertEquals("provider_not_configured", call(off::receive, "open", ""","attempt_id":"$attempt","url":"$checkout"""")!!.error())
        // The checkout host reports `distribution_not_supported` for the store channel.
        val store = PaymentReturnHost(policy, true, hosts, checkoutActions, "rustore")
        assertEquals("distribution_not_supported", call(store::receive, "capabilities")!!.result().getString("reason"))
    }

    @Test
    fun ruStorePurchaseEndsUnpaidOncePerOrder() {
        assertTrue(call(ruStore::receive, "capabilities")!!.result().getBoolean("available"))
        val outcome = call(ruStore::receive, "purchase", order)!!.result()
        assertEquals("unavailable", outcome.getString("status"))
        assertEquals("ord-1", outcome.getString("order_id"))
        // The purchase ended unpaid, so it carries no purchase id but still echoes the order id.
        assertTrue(outcome.isNull("purchase_id"))
        assertEquals(1, recovery)
        // The same order cannot be purchased again after it ended.
        assertEquals("busy", call(ruStore::receive, "purchase", order)!!.error())
        // The finished purchase released the gate, so a checkout can open.
        assertNull(open())
    }

    @Test
    fun ruStoreQueriesFindNothingPaid() {
        assertEquals("unavailable", call(ruStore::receive, "products", ""","product_ids":["pro.month"]""")!!.error())
        val orders = ""","environment":"live","orders":[{${order.drop(1)}}]"""
        // Recovery returns an empty list instead of an error.
        assertEquals(0, call(ruStore::receive, "recover", orders)!!.result().getJSONArray("purchases").length())
        val receipt = ""","invoice_id":"12","purchase_id":"0e0b5b0e-1d2c-4c3b-8a9a-0123456789ab""""
        assertEquals("unavailable", call(ruStore::receive, "confirm", order + receipt)!!.error())
        // An invoice id with a leading zero is refused as malformed.
        assertEquals("invalid_request", call(ruStore::receive, "confirm", order + receipt.replace("12", "012"))!!.error())
        // Duplicate product ids and unknown fields both make the request invalid.
        assertEquals("invalid_request", call(ruStore::receive, "products", ""","product_ids":["a","a"]""")!!.error())
        assertEquals("invalid_request", call(ruStore::receive, "products", ""","product_ids":["a"],"x":1""")!!.error())
        foreground = false
        // A purchase needs the app in the foreground.
        assertEquals("unavailable", call(ruStore::receive, "purchase", order)!!.error())
    }

    @Test
    fun ruStoreRefusesOtherDistributionsAndDropsRepliesAfterInvalidate() {
        // These hosts use the default gate, so their refusals do not touch the shared one.
        val direct = RuStorePayHost(policy, "direct_apk", true, ruStoreActions)
        assertEquals("distribution_not_supported", call(direct::receive, "products", ""","product_ids":["a"]""")!!.error())
        val off = RuStorePayHost(policy, "rustore", false, ruStoreActions)
        assertEquals("provider_not_configured", call(off::receive, "purchase", order)!!.error())
        val count = replies.size
        ruStore.receive("""{"id":"p1","contract_version":1,"method":"purchase"$order}""", origin, page, true, replies::add)
        // Invalidating before the runtime answers drops the pending reply.
        ruStore.invalidate()
        await { true }
        assertEquals(count, replies.size)
        // The gate is free again after invalidation.
        assertNull(open())
    }
}
