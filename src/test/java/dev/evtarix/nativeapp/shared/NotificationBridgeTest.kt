/*
 * Tests the notification bridge end to end with Robolectric: reminder payload parsing, the on-disk
 * `NotificationStateStore`, and the `NotificationHost` request and reply flow. Each test gets a
 * fresh temp state file and a store built over it. The host reads that store, a fake provider
 * whose token callback the test completes by hand, a permission value the test can change, and a
 * captured permission-prompt callback. A request is only answered once the host's background work
 * lands on the main looper, so tests drive replies through `send` and `await`. Binding always
 * follows the same ticket order: generation ticket, then registration ticket for a token, then
 * `bind`.
 */
package dev.evtarix.nativeapp.shared

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationBridgeTest {
    /**
     * Truncated to whole seconds so an expiry written in seconds parses back to the same value;
     * for example 1_700_000_123_456 becomes 1_700_000_123_000.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val binding = "nb_" + "1".repeat(32)
    /**
     * Expires ten minutes after `now`, inside the one-hour window that parsing allows.
     */
    private val payload = ReminderPayload("nd_" + "2".repeat(32), binding, now + 600_000, "diary", "en")
    private val file = File(Files.createTempDirectory("notifications").toFile(), "state.json")
    private var cancels = 0
    /**
     * Every cancellation the store asks for bumps `cancels`; the corrupt-file case expects at
     * least one.
     */
    private val store = NotificationStateStore(file) { cancels++ }
    private var permission = "granted"
    /**
     * Holds the provider's callback so a registration stays pending until the test supplies a
     * token.
     */
    private var tokenResult: ((Result<String>) -> Unit)? = null
    private var reason: String? = null
    private val provider = object : NotificationProvider {
        override fun unavailableReason() = reason
        override fun token(result: (Result<String>) -> Unit) { tokenResult = result }
    }
    private var asked: (() -> Unit)? = null
    /**
     * Permission is read through a lambda on each call, so tests can change `permission` mid-flow;
     * the prompt's completion is kept in `asked` for the test to fire.
     */
    private val host = NotificationHost(policy, store, provider, { permission }) { asked = it }
    private val replies = mutableListOf<String>()

    /** Sends one request; with [wait] false it runs the main looper once, for requests left unanswered. */
    private fun send(method: String, fields: String = "", mainFrame: Boolean = true, wait: Boolean = true): String? {
        // Counting replies first lets the result be only what this request produced.
        val count = replies.size
        host.receive("""{"id":"n1","contract_version":1,"method":"$method"$fields}""", origin, page, mainFrame, replies::add)
        // With `wait` false the condition holds at once, so `await` just idles the looper once and
        // a still-pending request returns null.
        await { !wait || replies.size > count }
        return replies.drop(count).lastOrNull()
    }

    private fun bound() {
        // A registration ticket exists only after a generation ticket and a token; binding needs
        // it.
        val ticket = store.registrationTicket("token-1", store.generationTicket())!!
        assertTrue(store.bind(binding, ticket))
    }

    @Test
    fun tappedReminderOpensItsSection() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val runtime = NotificationRuntime(app, provider, file)
        val ticket = runtime.store.registrationTicket("token-1", runtime.store.generationTicket())!!
        runtime.store.bind(binding, ticket)
        assertTrue(runtime.receive(payload.data()))
        // The same delivery is refused the second time, so one notification is shown.
        assertFalse(runtime.receive(payload.data()))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(shown.contentIntent).savedIntent
        val url = runtime.launchUrl(tap)
        assertEquals("$origin/index.html?mode=account&section=diary", url)
        // MainActivity loads what the policy restores of it: the account page on this origin.
        assertEquals("$origin/account", policy.restoredDocument(url)?.substringBefore('?'))
        // Changing the tap intent's action makes it unrecognised, so no URL is produced.
        assertNull(runtime.launchUrl(Intent(tap).setAction("other")))
        // An intent carrying a `gcm.n.title` extra is not taken as a reminder envelope.
        assertFalse(EvtarixMessagingService.acceptsEnvelope(Intent().putExtra("gcm.n.title", "x")))
    }

    @Test
    fun payloadNeedsExactKeysValidIdsAndExpiryWithinAnHour() {
        assertEquals(payload, ReminderPayload.parse(payload.data(), now))
        // An expiry between whole seconds is written in whole seconds, so it parses back.
        assertEquals(payload, ReminderPayload.parse(payload.copy(expiresAt = now + 600_250).data(), now))
        // Any key beyond the exact set makes the payload invalid.
        assertNull(ReminderPayload.parse(payload.data() + ("extra" to "1"), now))
        assertNull(ReminderPayload.parse(payload.data() + ("target" to "orders"), now))
        assertNull(ReminderPayload.parse(payload.data() + ("binding_id" to "nb_1"), now))
        // Parsed at `now - 3_100_000`, the expiry lies 3_700_000 ms ahead, more than an hour, so
        // it is refused.
        assertNull(ReminderPayload.parse(payload.data(), now - 3_100_000))
        // At the exact expiry instant the payload already counts as expired.
        assertNull(ReminderPayload.parse(payload.data(), payload.expiresAt))
        assertNull(ReminderPayload.parse(payload.data() + ("expires_at" to "2030-13-14T22:23:20Z"), now))
    }

    @Test
    fun storeDeliversOncePerBindingAndKeepsItAcrossRestarts() {
        // A generation ticket alone cannot bind; it must first be turned into a registration
        // ticket.
        assertFalse(store.bind(binding, store.generationTicket()))
        val ticket = store.registrationTicket("token-1", store.generationTicket())!!
        assertFalse(store.bind(binding, "nt_" + "0".repeat(32)))
        assertTrue(store.bind(binding, ticket))
        var shown = 0
        // A reminder for a different binding is dropped before the display callback runs.
        assertFalse(store.deliver(payload.copy(bindingId = "nb_" + "3".repeat(32)), now, { true }) { shown++ })
        // When the permission check returns false nothing is shown and the delivery is not
        // recorded, so the next call can still succeed.
        assertFalse(store.deliver(payload, now, { false }) { shown++ })
        assertTrue(store.deliver(payload, now, { true }) { shown++ })
        assertFalse(store.deliver(payload, now, { true }) { shown++ })
        assertEquals(1, shown)
        // Reopened from the same file, the store keeps its installation id and delivered
        // reminders.
        val restarted = NotificationStateStore(file)
        assertEquals(store.installationId(), restarted.installationId())
        assertEquals("diary", restarted.targetForTap(payload.deliveryId, binding, now))
        assertNull(restarted.targetForTap(payload.deliveryId, binding, payload.expiresAt))
        // Recording the same token reports no change; a new token reports a change and drops the
        // binding, so earlier taps resolve to nothing.
        assertFalse(restarted.recordToken("token-1"))
        assertTrue(restarted.recordToken("token-2"))
        assertNull(restarted.targetForTap(payload.deliveryId, binding, now))
        cancels = 0
        // Unparseable state makes the store unusable and triggers cancellation of shown
        // notifications.
        file.writeText("{")
        assertFalse(NotificationStateStore(file) { cancels++ }.usable())
        assertTrue(cancels > 0)
    }

    @Test
    fun registersThenBindsWithTheIssuedTicket() {
        assertTrue(send("capabilities")!!.result().getBoolean("available"))
        // The token has not arrived yet, so this request stays unanswered.
        assertNull(send("getRegistration", wait = false))
        // While one registration is pending, another is refused as busy.
        assertEquals("busy", send("getRegistration")!!.error())
        tokenResult!!(Result.success("token-1"))
        // Three replies: capabilities, busy, and now the registration.
        await { replies.size == 3 }
        val state = replies.last().result()
        assertEquals("token-1", state.getJSONObject("registration").getString("token"))
        val ticket = state.getString("binding_ticket")
        // A ticket the store never issued is reported as `session_changed`.
        assertEquals("session_changed", send("setBinding", ""","binding_id":"$binding","binding_ticket":"nt_${"0".repeat(32)}"""")!!.error())
        assertEquals("bound", send("setBinding", ""","binding_id":"$binding","binding_ticket":"$ticket"""")!!.result().getString("status"))
        // A malformed binding id gets no reply at all.
        assertNull(send("setBinding", ""","binding_id":"nb_1","binding_ticket":"$ticket"""", wait = false))
        // Requests from a sub-frame are dropped without reply.
        assertNull(send("status", mainFrame = false, wait = false))
    }

    @Test
    fun documentChangeSilencesAPendingRegistration() {
        send("getRegistration", wait = false)
        // After the document changes, the pending registration's answer must not reach the new
        // page.
        host.documentChanged()
        tokenResult!!(Result.success("token-1"))
        await { true }
        assertEquals(emptyList<String>(), replies)
        tokenResult = null
        send("getRegistration", wait = false)
        // The earlier registration no longer blocks, so a new request asks the provider again.
        assertNotNull(tokenResult)
    }

    @Test
    fun permissionPromptIsAskedOnceAndRefusalDropsTheBinding() {
        bound()
        assertTrue(store.deliver(payload, now, { true }) {})
        permission = "default"
        // Permission is still undecided, so the host prompts and the reply waits for the prompt.
        send("requestPermission", wait = false)

        assertEquals("busy", send("requestPermission")!!.error())
        assertTrue(store.permissionAsked())
        // Set before the prompt completes, so the host reads the refusal when it resumes.
        permission = "denied"
        asked!!()
        await { replies.size == 2 }
        assertEquals("denied", replies.last().result().getString("permission"))
        // Refusal drops the binding, so the delivered reminder no longer opens anything.
        assertNull(store.targetForTap(payload.deliveryId, binding, now))
        assertEquals("permission_denied", send("setBinding", ""","binding_id":"$binding","binding_ticket":"nt_${"0".repeat(32)}"""")!!.error())
    }

    @Test
    fun unconfiguredProviderIsReportedAndRefusesBinding() {
        // Uses the real provider's reason in a test context, where no provider configuration is
        // present.
        reason = FirebaseNotificationProvider(ApplicationProvider.getApplicationContext()).unavailableReason()
        val state = send("capabilities")!!.result()
        assertFalse(state.getBoolean("available"))
        assertEquals("provider_not_configured", state.getString("reason"))
        // Without a provider there is no installation id to report.
        assertTrue(state.isNull("installation_id"))
        assertEquals("provider_not_configured", send("setBinding", ""","binding_id":"$binding","binding_ticket":"nt_${"0".repeat(32)}"""")!!.error())
    }
}
