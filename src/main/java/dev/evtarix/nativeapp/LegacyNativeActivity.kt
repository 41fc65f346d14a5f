/*
 * Hosts the app's entry screen. It builds an EntryViewModel through a factory, restores the saved
 * interface language, and renders EvtarixApp from the model's state, sending each UI callback to a
 * model method. The language choice is kept in the private "interface" preferences under
 * "language" as "ru" or "en". onStart and onStop tell the model when the activity becomes visible
 * or hidden. Subclasses can override createEntryModel to supply their own model.
 */
package dev.evtarix.nativeapp

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.evtarix.nativeapp.data.EncryptedSessionStore
import dev.evtarix.nativeapp.data.HttpNativeApi
import dev.evtarix.nativeapp.entry.AppLanguage
import dev.evtarix.nativeapp.entry.EntryViewModel
import dev.evtarix.nativeapp.ui.EvtarixApp
import dev.evtarix.nativeapp.ui.EvtarixTheme

open class LegacyNativeActivity : ComponentActivity() {
    /**
     * The factory runs createEntryModel only when this activity has no model yet, so the same
     * model survives configuration changes.
     */
    private val model: EntryViewModel by viewModels {
        viewModelFactory { initializer { createEntryModel() } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val preferences = getSharedPreferences("interface", Context.MODE_PRIVATE)
        // Any stored value other than "en" selects Russian, including a missing key, which reads
        // as "ru".
        model.changeLanguage(if (preferences.getString("language", "ru") == "en") AppLanguage.En else AppLanguage.Ru)

        setContent {
            // Collection pauses while the activity is below STARTED, in step with the resume and
            // background calls.
            val state by model.state.collectAsStateWithLifecycle()
            EvtarixTheme {
                // remember(model) keeps the same callback references across recompositions.
                // onLanguage also writes the choice back, mapping Ru to "ru" and all else to "en".
                EvtarixApp(
                    state = state,
                    onOpen = remember(model) { model::open },
                    onLanguage = { language ->
                        model.changeLanguage(language)
                        preferences.edit { putString("language", if (language == AppLanguage.Ru) "ru" else "en") }
                    },
                    onEmail = remember(model) { model::editEmail },
                    onSubmit = remember(model) { model::submit },
                    onTelegram = remember(model) { model::telegram },
                    onClearIssue = remember(model) { model::clearIssue },
                    onCode = remember(model) { model::verifyCode },
                    onResend = remember(model) { model::resendCode },
                    onRetry = remember(model) { model::refresh },
                    onLogout = remember(model) { model::logout },
                    onMove = remember(model) { model::moveDay },
                    onChange = remember(model) { model::editDraft },
                    onSubmitMeal = remember(model) { model::saveMeal },
                    onShowPending = remember(model) { model::showPending },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        model.resume()
    }

    override fun onStop() {
        // The model is told before the superclass stops, the reverse of onStart, where resume runs
        // after super.
        model.background()
        super.onStop()
    }

    protected open fun createEntryModel(): EntryViewModel {
        val apiBase = "https://app.mealtracker.example"
        if (apiBase.isEmpty()) return EntryViewModel()

        val api = HttpNativeApi(apiBase)
        // The application context is used so the store does not hold this activity across
        // recreation.
        val store = EncryptedSessionStore(applicationContext, apiBase)
        return EntryViewModel(api, store)
    }
}
