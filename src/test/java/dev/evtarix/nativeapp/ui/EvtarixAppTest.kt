package dev.evtarix.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import dev.evtarix.nativeapp.LegacyNativeActivity
import dev.evtarix.nativeapp.entry.AppLanguage
import dev.evtarix.nativeapp.entry.EntryIssue
import dev.evtarix.stubs.keystore.AndroidKeyStoreStandIn
import dev.evtarix.stubs.nativeapi.Account
import dev.evtarix.stubs.nativeapi.NativeApiServer
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs N1–N11 tapped and typed through LegacyNativeActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EvtarixAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ru = AppCopy(AppLanguage.Ru)
    private val email = "anna@example.com"
    private val password = "secret-pass"
    private lateinit var server: NativeApiServer
    private var scenario: ActivityScenario<LegacyNativeActivity>? = null

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = NativeApiServer.start(listOf(Account(email, password, "Europe/Moscow")))
    }

    @After
    fun stop() {
        scenario?.close()
        // Idling after closing lets pending main-thread work finish before the server goes away.
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /** Starts the app anew, as after a restart: the previous activity and its view model are gone. */
    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(LegacyNativeActivity::class.java)
    }

    /**
     * Matches substrings, so a partial text such as a prefix before a countdown is enough.
     */
    private fun see(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the control is there and enabled, as a user waits for it. */
    private fun ready(tag: String) = rule.waitUntil(20_000) {
        // `assertIsEnabled` throws until the control exists and is enabled, so success means it is
        // ready.
        runCatching { rule.onNodeWithTag(tag).assertIsEnabled() }.isSuccess
    }.let { rule.onNodeWithTag(tag).performScrollTo() }

    private fun tap(tag: String) = ready(tag).performClick()

    private fun type(tag: String, text: String) = ready(tag).performTextInput(text)

    private fun signIn() {
        launch()
        tap("welcome-password")
        type("email", email)
        type("password", password)
        tap("password-submit")
        see("Сегодня")
    }

    private fun fillMeal() {
        listOf("meal-name" to "Oats", "meal-quantity" to "150", "meal-protein" to "12", "meal-fat" to "6",
            "meal-carbs" to "60", "meal-kcal" to "350").forEach { (tag, text) -> type(tag, text) }
    }

    @Test
    fun languageSwitchIsRememberedAcrossRestarts() {
        launch()
        // The app opens in Russian by default; the switch must survive the next launch.
        see("Дневник питания Evtarix")
        tap("language-En")
        see("Evtarix food diary")
        launch()
        see("Sign in with a password")
    }

    @Test
    fun previewChecksTheMealLocallyAndLeavingDropsIt() {
        launch()
        tap("welcome-preview")
        tap("preview-add")
        tap("preview-check")
        // Checking an empty meal reports it invalid without the server.
        see(ru.issue(EntryIssue.InvalidMeal))
        fillMeal()
        type("meal-time", "08:30")
        tap("preview-check")
        see("Запись заполнена верно")
        tap("back")
        tap("back")
        tap("welcome-preview")
        tap("preview-add")
        // After leaving the preview, a new entry starts empty.
        assertTrue(rule.onAllNodesWithText("Oats").fetchSemanticsNodes().isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h860dp-hdpi")
    fun primaryActionShowsItsGlyphBeforeTheLabel() {
        launch()
        see("Войти по коду из письма")
        val button = rule.onNodeWithTag("welcome-email").fetchSemanticsNode().boundsInWindow
        val label = rule.onNodeWithText("Войти по коду из письма", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        lateinit var screen: Bitmap
        scenario!!.onActivity { activity ->
            val root = activity.window.decorView
            screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
        }
        // Between the button's edge and its label only the glyph is drawn in the light ink.
        val lit = (button.top.toInt() + 8 until button.bottom.toInt() - 8).sumOf { y ->
            (button.left.toInt() + 8 until label.left.toInt() - 2).count { x -> Color.green(screen.getPixel(x, y)) > 0xA0 }
        }
        // More than ten bright pixels count as a drawn glyph.
        assertTrue(lit > 10)
    }

    @Test
    fun passwordSignInChecksFieldsAndOpensToday() {
        launch()
        tap("welcome-password")
        tap("password-submit")
        // Submitting empty fields reports the email first.
        see(ru.issue(EntryIssue.InvalidEmail))
        type("email", email)
        type("password", "wrong-pass")
        tap("password-submit")
        see(ru.issue(EntryIssue.InvalidCredentials))
        rule.onNodeWithTag("password").performTextReplacement(password)
        tap("password-submit")
        see("Сегодня")
    }

    @Test
    fun emailCodeSignInRejectsABadCodeAndWaitsToResend() {
        launch()
        tap("welcome-email")
        type("email", email)
        tap("email-submit")
        see("Код отправлен на $email")
        // Resend stays disabled right after a code is sent.
        rule.onNodeWithTag("code-resend").assertIsNotEnabled()
        type("code", "1234")
        tap("code-submit")
        see(ru.issue(EntryIssue.InvalidCode))
        // The last code the server issued for the address is the valid one.
        rule.onNodeWithTag("code").performTextReplacement(server.codes(email).last())
        tap("code-submit")
        see("Сегодня")
    }

    @Test
    fun telegramShowsItsNoticeUntilClosed() {
        launch()
        tap("welcome-telegram")
        see(ru.issue(EntryIssue.TelegramNotConnected))
        tap("issue-close")
        rule.waitUntil { rule.onAllNodesWithText(ru.issue(EntryIssue.TelegramNotConnected)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun storedSessionIsRestoredOnStart() {
        signIn()
        launch()
        see("Сегодня")
        // Only one session was opened: the restart restored it instead of signing in again.
        assertEquals(1, server.log.count { "opened" in it })
    }

    @Test
    fun diaryMovesBackAndForwardButNotPastToday() {
        signIn()
        // Moving forward is disabled while today is shown.
        rule.onNodeWithTag("day-next").assertIsNotEnabled()
        tap("day-previous")
        // Yesterday is computed in the account's time zone and formatted in Russian, as the screen
        // shows it.
        val yesterday = LocalDate.now(ZoneId.of("Europe/Moscow")).minusDays(1)
        see(yesterday.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale("ru"))))
        tap("day-next")
        see("Сегодня")
    }

    @Test
    fun mealIsCheckedThenSavedOnceEvenWithoutAReceipt() {
        signIn()
        tap("diary-add")
        tap("meal-save")
        see(ru.issue(EntryIssue.InvalidMeal))
        fillMeal()
        // The save reaches the server but its receipt is lost, so the app reports the outcome as
        // uncertain.
        server.dropReceipts = true
        tap("meal-save")
        see(ru.issue(EntryIssue.SaveUncertain))
        server.dropReceipts = false
        tap("meal-save")
        see(ru.issue(EntryIssue.Saved))
        see("525 ккал за день")
        see("Oats")
        // The retry after an uncertain save did not store the meal a second time.
        assertEquals(1, server.log.count { "saved on" in it })
    }

    @Test
    fun signOutRevokesTheSession() {
        signIn()
        tap("diary-logout")
        see("Войти с паролем")
        assertTrue(server.log.any { "revoked" in it })
    }

    @Test
    fun rateLimitShowsThePauseAndBlocksSending() {
        launch()
        tap("welcome-email")
        type("email", email)
        tap("email-submit")
        see("Код отправлен")
        // A restart does not lift the server's limit: the second send is refused with a pause.
        launch()
        tap("welcome-email")
        type("email", email)
        tap("email-submit")
        see(ru.issue(EntryIssue.RateLimited))
        see("Пауза: ещё")
        rule.onNodeWithTag("email-submit").assertIsNotEnabled()
    }

    @Test
    fun leavingCancelsTheSignInAndComingBackResumes() {
        launch()
        tap("welcome-password")
        type("email", email)
        type("password", password)
        // Clicked directly instead of through `tap`, so the activity leaves while the sign-in is
        // in flight.
        rule.onNodeWithTag("password-submit").performClick()
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        see("Вход по паролю")
        // The email survives leaving and coming back; the password is entered again before
        // resubmitting.
        rule.onNodeWithTag("email").assertTextContains(email)
        type("password", password)
        tap("password-submit")
        see("Сегодня")
    }
}
