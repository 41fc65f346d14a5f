/*
 * Robolectric UI tests for DeviceToolsActivity, run once for "ru" and once for "en" by the
 * parameterized runner; t picks each expected text for the current language. Each test launches
 * the activity with the lang extra and finds its Compose nodes through an empty compose rule. next
 * takes the intents the activity starts from the shadow application. Health data come from the
 * client that HealthConnectClient returns for the application, cast so tests can insert records
 * and change grants directly.
 */
package dev.evtarix.nativeapp.device

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.evtarix.nativeapp.BuildConfig
import dev.evtarix.stubs.health.HealthConnectStandIn
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(ParameterizedRobolectricTestRunner::class)
class DeviceToolsActivityTest(private val lang: String) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun languages() = listOf(arrayOf<Any>("ru"), arrayOf<Any>("en"))
    }

    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only gives access
     * to its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val health = HealthConnectClient.getOrCreate(app) as HealthConnectStandIn.Store
    /**
     * Fixed once per test, so every record time made by ago is measured from the same instant.
     */
    private val now = Instant.now()

    private fun t(ru: String, en: String) = if (lang == "en") en else ru
    private fun launch() =
        ActivityScenario.launch<DeviceToolsActivity>(Intent(app, DeviceToolsActivity::class.java).putExtra("lang", lang))
    /**
     * Scrolling first brings a node into view before it is clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()
    /**
     * Each call consumes the oldest started intent; it is null when nothing was started.
     */
    private fun next() = shadowOf(app).nextStartedActivity
    /**
     * Builds metadata whose data origin is the given package name; these names are what the
     * sources line shows.
     */
    private fun origin(app: String) = Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, dataOrigin = DataOrigin(app))
    private fun ago(hours: Long) = now.minus(Duration.ofHours(hours))

    @Test
    fun mainListShowsThisBuildsCardsAndOpensAndroidSettings() {
        launch()
        shown(t("Подключение уведомлений готовится. Сейчас push-напоминания не доставляются.",
            "Notification delivery is being prepared. Push reminders are not delivered yet."))
        shown(t("Возврат в приложение ещё не подтверждён Android. Вход по почте остаётся доступен.",
            "Android has not verified returning to this app. Email sign-in remains available."))
        // Built from BuildConfig, so the expected text follows whatever build runs the test.
        shown("Evtarix ${BuildConfig.VERSION_NAME} · ${BuildConfig.VERSION_CODE}")
        // universal_apk is neither direct_apk nor a known store, and no manifest URL is set.
        shown(t("Канал обновления недоступен.", "The update channel is unavailable."))
        // With no update channel, the check button is not shown at all.
        compose.onNodeWithText(t("Проверить обновления", "Check for updates")).assertDoesNotExist()

        click(t("Настройки уведомлений Android", "Android notification settings"))
        next().let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            // Notification settings get the package as an extra, while link settings below get it
            // as a package: URI.
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        click(t("Настройки открытия ссылок", "Link settings"))
        next().let {
            assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
        click(t("Поделиться ссылкой на Evtarix", "Share a link to Evtarix"))
        // Sharing starts a chooser, and the send intent is inside it under EXTRA_INTENT.
        val shared = next().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(BuildConfig.API_ORIGIN, shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun healthAsksPermissionReadsTheWeekAndDisconnectHidesIt() {
        runBlocking {
            // Steps of 400 and 350 fall inside the week, but the 5000 from ten days back does not,
            // so 750 is shown. Sleep lasts 450 min, shown as 7 h 30 min. Exercise lasts 45 min 50
            // s, shown as 45 min. Of the two weights, the newer 72.36 kg is shown as 72.4. Heart
            // samples 58, 132 and 71 give the range 58–132, and the 40 bpm record is too old.
            health.insertRecords(listOf<Record>(
                StepsRecord(ago(3), null, ago(2), null, 400, origin("com.example.band")),
                StepsRecord(ago(50), null, ago(49), null, 350, origin("com.example.band")),
                StepsRecord(ago(240), null, ago(239), null, 5000, origin("com.example.band")),
                SleepSessionRecord(ago(80), null, ago(80).plus(Duration.ofMinutes(450)), null, origin("com.example.sleep")),
                ExerciseSessionRecord(ago(26), null, ago(26).plusSeconds(45 * 60 + 50), null, origin("com.example.band"),
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
                WeightRecord(ago(120), null, Mass.kilograms(73.0), origin("com.example.scale")),
                WeightRecord(ago(24), null, Mass.kilograms(72.36), origin("com.example.scale")),
                HeartRateRecord(ago(5), null, ago(4), null,
                    listOf(58L, 132L, 71L).mapIndexed { i, bpm -> HeartRateRecord.Sample(ago(5).plusSeconds(60L * i), bpm) },
                    origin("com.example.band")),
                HeartRateRecord(ago(220), null, ago(219), null, listOf(HeartRateRecord.Sample(ago(220), 40)), origin("com.example.band")),
            ))
        }
        val scenario = launch()
        compose.onNodeWithTag("open-health").performClick()
        // Steps is not clicked here; after the four clicks the request covers all five types.
        listOf(HealthType.SLEEP, HealthType.EXERCISE, HealthType.WEIGHT, HealthType.HEART)
            .forEach { click(healthLabel(it, lang == "en")) }
        click(t("Разрешить выбранное", "Allow selected data"))
        // Health Connect's permission screen: the user allows everything asked.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(HealthType.entries.map { it.permission }.toSet(), asked.requestedPermissions.toSet())
            // Grants go into the store before the result is delivered, so the activity sees them
            // when it checks permissions again.
            health.grant(asked.requestedPermissions.toSet())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // All five types now show read access granted.
        compose.onAllNodesWithText(t("Чтение разрешено", "Read access granted")).assertCountEquals(5)

        compose.onNodeWithTag("health-read").performScrollTo().performClick()
        shown(t("Шаги: 750", "Steps: 750"))
        shown(t("Сон: 7 ч 30 мин всего", "Sleep: 7 h 30 min total"))
        shown(t("Тренировки: 45 мин всего", "Exercise: 45 min total"))
        shown(t("Вес: 72,4 кг · последнее", "Weight: 72.4 kg · latest"))
        shown(t("Пульс: 58–132 уд/мин", "Heart rate: 58–132 bpm"))
        shown(t("Источники сводки: ", "Sources for these totals: ") + "com.example.band, com.example.sleep")

        click(t("Отключить доступ", "Disconnect access"))
        compose.onNodeWithText(t("Шаги: 750", "Steps: 750")).assertDoesNotExist()
        shown(t("Доступ отключён. Данные скрыты; записи в Health Connect сохранены.",
            "Access disconnected. Data is hidden; Health Connect records are unchanged."))
        // Disconnecting sets every type back to not granted; only the displayed data are dropped.
        compose.onAllNodesWithText(t("Доступ не предоставлен", "Access not granted")).assertCountEquals(5)
    }

    @Test
    fun readWithNothingGrantedShowsThePermissionNotice() {
        // Steps is granted before launch, so the screen opens showing access as granted.
        health.grant(setOf(HealthType.STEPS.permission))
        launch()
        compose.onNodeWithTag("open-health").performClick()
        // Access is withdrawn in Health Connect while the screen still shows it as granted.
        runBlocking { health.revokeAllPermissions() }
        compose.onNodeWithTag("health-read").performScrollTo().performClick()
        shown(t("Разрешите чтение выбранных данных. Если доступ был отозван, подключите его заново.",
            "Allow reading the selected data. Reconnect if access was revoked."))
        // A failed read shows no seven-day summary heading.
        compose.onNodeWithText(t("Последние 7 дней", "Last 7 days")).assertDoesNotExist()
    }

    @Test
    fun privacyOpensTheNoticeInTheSameLanguage() {
        // The scenario closes after the click; the started intent stays queued for next.
        launch().use {
            compose.onNodeWithTag("open-health").performClick()
            click(t("Как используются данные", "How data is used"))
        }
        val privacy = next()
        assertEquals(HealthPrivacyActivity::class.java.name, privacy.component!!.className)
        assertEquals(lang, privacy.getStringExtra("lang"))
        // Launching the privacy activity with the captured intent proves the lang extra picks its
        // title language.
        ActivityScenario.launch<HealthPrivacyActivity>(privacy).use {
            shown(t("Данные здоровья на телефоне", "Health data on this phone"))
        }
    }
}
