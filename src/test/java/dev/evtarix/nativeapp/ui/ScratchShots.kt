package dev.evtarix.nativeapp.ui

// TEMPORARY: screenshots of every page for checking by eye; deleted before the report.
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import dev.evtarix.nativeapp.data.DiaryDay
import dev.evtarix.nativeapp.data.DiaryMeal
import dev.evtarix.nativeapp.data.MealDraft
import dev.evtarix.nativeapp.data.Nutrition
import dev.evtarix.nativeapp.entry.AppLanguage
import dev.evtarix.nativeapp.entry.EntryIssue
import dev.evtarix.nativeapp.entry.EntryPage
import dev.evtarix.nativeapp.entry.EntryState
import java.io.File
import java.time.Instant
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp-hdpi")
class ScratchShots {
    @Test
    fun shots() {
        val now = Instant.now()
        val today = LocalDate.now()
        val meals = listOf(
            DiaryMeal("a", "Овсянка с ягодами", "08:15", "breakfast", "250", Nutrition(12.5, 7.0, 60.25, 355.0)),
            DiaryMeal("b", "Chicken salad", "13:40", "lunch", "320", Nutrition(31.0, 14.2, 9.0, 298.0)),
        )
        val diary = DiaryDay(today.minusDays(1), today, 4, meals, Nutrition(43.5, 21.2, 69.25, 653.0))
        val draft = MealDraft("Гречка", "200", "12.6", "3.3", "", "110", "12:30", "lunch")
        val states = mapOf(
            "3emailcode" to EntryState(page = EntryPage.EmailCode, email = "anna@example.com", resendAt = now.plusSeconds(900), apiReady = true),
            "7gatebusy" to EntryState(page = EntryPage.SessionGate, busy = true, apiReady = true),
            "9diary" to EntryState(page = EntryPage.Diary, diary = diary, date = diary.date, pending = true, retryAt = now.plusSeconds(900), issue = EntryIssue.RateLimited, apiReady = true, signedIn = true),
            "10addmeal" to EntryState(page = EntryPage.AddMeal, diary = diary, date = diary.date, draft = draft, conflict = true, pending = true, issue = EntryIssue.RevisionConflict, apiReady = true, signedIn = true),
        )
        val holder = mutableStateOf(EntryState())
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            EvtarixTheme {
                EvtarixApp(holder.value, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
        val out = File("/tmp/shots-B").apply { mkdirs() }
        for (language in AppLanguage.entries) for ((name, state) in states) {
            holder.value = state.copy(language = language)
            repeat(5) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            val root = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name-$language.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
