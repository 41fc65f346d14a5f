/*
 * Tests EntryViewModel end to end over HTTP against a NativeApiServer started for each test with
 * one account. Sessions are kept by EncryptedSessionStore in a keystore installed before each
 * test. Every model's clock adds shift to real time, so a test moves time forward by setting shift
 * before the next model or action. Actions run on viewModelScope, and settle pumps the main looper
 * until they finish. A second model built on the same store acts as a restarted app, and store()
 * reads back what was saved.
 */
package dev.evtarix.nativeapp.entry

import android.os.Looper
import androidx.lifecycle.viewModelScope
import dev.evtarix.nativeapp.data.AndroidSessionKey
import dev.evtarix.nativeapp.data.EncryptedSessionStore
import dev.evtarix.nativeapp.data.FailureKind
import dev.evtarix.nativeapp.data.HttpNativeApi
import dev.evtarix.nativeapp.data.MealDraft
import dev.evtarix.nativeapp.data.NativeFailure
import dev.evtarix.nativeapp.data.SessionKey
import dev.evtarix.stubs.keystore.AndroidKeyStoreStandIn
import dev.evtarix.stubs.nativeapi.Account
import dev.evtarix.stubs.nativeapi.NativeApiServer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives EntryViewModel as LegacyNativeActivity builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EntryViewModelTest {
    /**
     * The API client and every store use this origin, so store() finds the session a model saved.
     */
    private val origin = "https://app.mealtracker.example"
    private val email = "anna@example.com"
    private val password = "secret-pass"
    /**
     * The account's zone; the diary's "today" is expected in this zone, not the device's.
     */
    private val zone = ZoneId.of("Pacific/Kiritimati")
    private lateinit var server: NativeApiServer
    /**
     * Read by every model's clock, and not by the server, which keeps real time.
     */
    private var shift = Duration.ZERO
    /**
     * The expected totals in the save test are 350 and 12 scaled by 150/100.
     */
    private val oats = MealDraft("Oats", "150", "12", "6", "60", "350", "08:30", "breakfast")

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = NativeApiServer.start(listOf(Account(email, password, zone.id)))
    }

    @After
    fun stop() = server.close()

    private fun store() = EncryptedSessionStore(RuntimeEnvironment.getApplication(), origin)

    /**
     * resume runs and settles first, so any stored session or pending meal is restored before the
     * test acts.
     */
    private fun model() = EntryViewModel(HttpNativeApi(origin), store()) { Instant.now().plus(shift) }
        .apply { resume(); settle() }

    /**
     * Up to 1000 rounds of idling the looper and sleeping 10 ms, about ten seconds. The loop needs
     * both busy to be false and no active child job, because a coroutine can still be running
     * after busy clears. Running out fails the test.
     */
    private fun EntryViewModel.settle(): EntryState {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!state.value.busy && viewModelScope.coroutineContext.job.children.none { it.isActive }) return state.value
            Thread.sleep(10)
        }
        error("still busy")
    }

    private fun signedIn() = model().apply {
        open(EntryPage.Password); editEmail(email); submit(password); settle()
    }

    @Test
    fun passwordSignInChecksEmailAndCredentials() {
        // An address with no dot after the @ sign is rejected as invalid email.
        val model = model().apply { open(EntryPage.Password); editEmail("anna@example") }
        model.submit(password)
        assertEquals(EntryIssue.InvalidEmail, model.settle().issue)
        model.editEmail(email)
        model.submit("wrong-pass")
        // A wrong password gives InvalidCredentials and leaves the model ready for another
        // attempt.
        assertEquals(EntryIssue.InvalidCredentials, model.settle().issue)
        model.submit(password)
        val state = model.settle()
        assertEquals(EntryPage.Diary, state.page)
        assertTrue(state.signedIn)
        assertEquals(LocalDate.now(zone), state.diary?.date)
    }

    @Test
    fun emailCodeSignIn() {
        val model = model().apply { open(EntryPage.EmailCode); editEmail(email); submit() }
        assertEquals(EntryPage.VerifyCode, model.settle().page)
        // The server records every code it sends; single also asserts that only one was sent.
        val code = server.codes(email).single()
        // Picks an eight-digit code that differs from the real one, so it is always wrong.
        model.verifyCode(if (code == "00000000") "11111111" else "00000000")
        assertEquals(EntryIssue.InvalidCode, model.settle().issue)
        model.verifyCode(code)
        assertEquals(EntryPage.Diary, model.settle().page)
    }

    @Test
    fun expiredCodeAndRateLimitedResend() {
        val model = model().apply { open(EntryPage.EmailCode); editEmail(email); submit(); settle() }
        shift = Duration.ofMinutes(11)
        model.verifyCode(server.codes(email).single())
        // This is read without settle, so the model decides the expiry synchronously from its own
        // shifted clock.
        assertEquals(EntryPage.EmailCode to EntryIssue.CodeExpired, model.state.value.let { it.page to it.issue })
        // The server saw the first code less than a minute ago, so it refuses a second one.
        model.submit()
        val state = model.settle()
        assertEquals(EntryIssue.RateLimited, state.issue)
        val pause = Duration.between(Instant.now().plus(shift), state.retryAt).seconds
        // The pause is measured on the model's clock and allows for the seconds the test itself
        // takes.
        assertTrue("pause $pause", pause in 50..60)
        model.submit()
        // While retryAt lies ahead, submit does nothing: the model is not busy and the server sent
        // no new code.
        assertFalse(model.state.value.busy)
        assertEquals(1, server.codes(email).size)
    }

    @Test
    fun restartRestoresSessionUntilItExpires() {
        signedIn()
        val restored = model()
        assertEquals(EntryPage.Diary, restored.state.value.page)
        assertTrue(restored.state.value.signedIn)
        // Thirty-one days later the stored session counts as expired; restoring it reports
        // SessionExpired, shows Welcome and deletes it from the store.
        shift = Duration.ofDays(31)
        val expired = model()
        assertEquals(EntryIssue.SessionExpired, expired.state.value.issue)
        assertEquals(EntryPage.Welcome, expired.state.value.page)
        assertNull(runBlocking { store().load() })
    }

    @Test
    fun movesDaysButNotPastToday() {
        val model = signedIn()
        val today = model.state.value.date!!
        model.moveDay(1)
        // Moving forward from today is ignored.
        assertEquals(today, model.settle().diary?.date)
        model.moveDay(-1)
        assertEquals(today.minusDays(1), model.settle().diary?.date)
        model.moveDay(1)
        assertEquals(today, model.settle().diary?.date)
    }

    @Test
    fun savesMealAndReloadsDay() {
        val model = signedIn().apply { open(EntryPage.AddMeal); editDraft(oats.copy(quantity = "0")); saveMeal() }
        // A zero quantity is rejected before any request, so no settle is needed.
        assertEquals(EntryIssue.InvalidMeal, model.state.value.issue)
        model.editDraft(oats)
        model.saveMeal()
        val state = model.settle()
        assertEquals(EntryIssue.Saved to EntryPage.Diary, state.issue to state.page)
        assertFalse(state.pending)
        assertEquals("Oats", state.diary!!.meals.single().name)
        assertEquals(525.0, state.diary!!.totals.kcal, 0.001)
        assertEquals(18.0, state.diary!!.totals.protein, 0.001)
        // The first save on an empty day moves the revision from 0 to 1.
        assertEquals(1L, state.diary!!.revision)
    }

    @Test
    fun revisionConflictReloadsThenResolves() {
        val model = signedIn().apply { open(EntryPage.AddMeal); editDraft(oats) }
        // Another device saves first, so the model's revision 0 is stale.
        runBlocking {
            // Uses the model's own grant to save Tea with revision 0, which moves the server past
            // the revision the model holds.
            HttpNativeApi(origin).saveMeal(model.stored!!.grant.secret, oats.copy(name = "Tea").operation(model.state.value.date!!, 0))
        }
        model.saveMeal()
        var state = model.settle()
        assertEquals(EntryIssue.RevisionConflict, state.issue)
        // The conflict reloads the day but keeps the unsaved draft pending.
        assertTrue(state.conflict && state.pending)
        assertEquals(listOf("Tea"), state.diary!!.meals.map { it.name })
        // Resubmitting with resolveConflict saves against the reloaded revision, so Oats is added
        // after Tea.
        model.saveMeal(resolveConflict = true)
        state = model.settle()
        assertEquals(EntryIssue.Saved, state.issue)
        assertEquals(listOf("Tea", "Oats"), state.diary!!.meals.map { it.name })
    }

    @Test
    fun lostReceiptStaysPendingAndResendsSameKey() {
        // The server keeps saves but drops its replies, so the model cannot tell whether the save
        // worked.
        server.dropReceipts = true
        val model = signedIn().apply { open(EntryPage.AddMeal); editDraft(oats); saveMeal() }
        var state = model.settle()
        assertEquals(EntryIssue.SaveUncertain, state.issue)
        assertTrue(state.pending)
        // After a restart the stored meal is shown again as unconfirmed.
        server.dropReceipts = false
        val restarted = model()
        // The restarted model restores the unconfirmed draft from the store and reopens AddMeal.
        assertEquals(EntryPage.AddMeal to EntryIssue.SaveUncertain, restarted.state.value.let { it.page to it.issue })
        restarted.saveMeal()
        state = restarted.settle()
        assertEquals(EntryIssue.Saved, state.issue)
        // The resend reuses the first save's key, so the day holds one meal, not two.
        assertEquals(1, state.diary!!.meals.size)
        assertNull(runBlocking { store().load() }!!.pending)
    }

    @Test
    fun signOutRevokesAndClears() {
        val model = signedIn()
        // The secret is kept so the test can check afterwards that the server revoked it.
        val secret = model.stored!!.grant.secret
        model.logout()
        var state = model.settle()
        assertEquals(EntryPage.Welcome to null, state.page to state.issue)
        assertFalse(state.signedIn)
        assertNull(runBlocking { store().load() })
        val failure = runCatching { runBlocking { HttpNativeApi(origin).session(secret) } }.exceptionOrNull()
        assertEquals(FailureKind.Unauthorized, (failure as NativeFailure).kind)
        // Without the server the local sign-out still happens, reported as unconfirmed.
        val offline = signedIn()
        // With the server closed, logout still clears the stored session and reports
        // SignedOutOffline.
        server.close()
        offline.logout()
        state = offline.settle()
        assertEquals(EntryIssue.SignedOutOffline, state.issue)
        assertNull(runBlocking { store().load() })
    }

    @Test
    fun failedClearBlocksActionsUntilResumeRetries() {
        val key = AndroidSessionKey()
        var locked = true
        // Delegates everything to the real key except delete, which throws while locked is true.
        val flaky = object : SessionKey by key {
            override fun delete() = if (locked) error("Keystore locked") else key.delete()
        }
        val directory = RuntimeEnvironment.getApplication().noBackupFilesDir
        val model = EntryViewModel(HttpNativeApi(origin), EncryptedSessionStore(directory, origin, flaky))
        model.apply { resume(); settle(); open(EntryPage.Password); editEmail(email); submit(password); settle() }
        model.logout()
        // The failed delete leaves the stored session in place and blocks the model.
        assertTrue(model.settle().storageBlocked)
        model.open(EntryPage.Password)
        // While blocked, open is ignored and the page stays on Welcome.
        assertEquals(EntryPage.Welcome, model.state.value.page)
        locked = false
        // resume retries the clear; with the key unlocked it succeeds and the block lifts.
        model.resume()
        assertFalse(model.settle().storageBlocked)
        assertNull(runBlocking { store().load() })
    }
}
