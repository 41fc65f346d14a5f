/*
 * Shows a scrollable, fixed privacy notice about health data, in English or Russian, with one
 * button that closes the activity. The language is picked once in onCreate and held in a single
 * boolean that every text inside setContent reads; the screen keeps no other state.
 */
package dev.evtarix.nativeapp.device

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.evtarix.nativeapp.ui.EvtarixTheme

class HealthPrivacyActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The Elvis operator binds tighter than ==, so this is (extra ?: locale language) == "en": an
    // extra of "en" gives English, any other extra such as "ru" or "de" gives Russian, and only a
    // missing extra falls back to the first configured locale.
    val english = intent.getStringExtra("lang")
      ?: resources.configuration.locales[0].language == "en"
    setContent {
      EvtarixTheme {
        // safeDrawingPadding comes before verticalScroll, so the scroll area stays clear of the
        // system bars. The 24dp padding comes after it, so that padding scrolls along with the
        // text.
        Column(
          modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
          verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
          // Every text here is a fixed literal; only the english flag chooses between the two
          // versions.
          Text(
            if (english) "Health data on this phone" else "Данные здоровья на телефоне",
            style = MaterialTheme.typography.headlineLarge
          )
          Text(
            if (english) {
              "Evtarix reads only the data types you allow: steps, sleep, exercise, weight and heart rate. It shows the last 7 calendar days, including today, only after you request it."
            } else {
              "Evtarix читает только разрешённые вами типы: шаги, сон, тренировки, вес и пульс. Показывает последние 7 календарных дней, включая сегодня, только по вашему запросу."
            }
          )
          Text(
            if (english) {
              "This version does not write Health Connect records, upload them, connect them to an account, use them for advertising or read them in the background. Readings are held in screen memory and cleared when you leave."
            } else {
              "Эта версия не записывает показатели в Health Connect, не отправляет их на сервер, не привязывает к аккаунту, не использует в рекламе и не читает в фоне. Показатели хранятся только в памяти экрана и очищаются при выходе."
            }
          )
          Text(
            if (english) {
              "You can revoke access in Health Connect or with Disconnect access in Evtarix. Revoking access does not delete records created by other apps. Watches must provide data through a compatible source app."
            } else {
              "Доступ можно отозвать в Health Connect или кнопкой «Отключить доступ» в Evtarix. Это не удаляет записи других приложений. Для данных часов нужно совместимое приложение-источник."
            }
          )
          // finish() is the screen's only action, and it ends this activity.
          Button(onClick = { finish() }, modifier = Modifier.fillMaxWidth()) {
            Text(if (english) "Close" else "Закрыть")
          }
        }
      }
    }
  }
}
