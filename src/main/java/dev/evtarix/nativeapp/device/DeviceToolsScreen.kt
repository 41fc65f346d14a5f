/*
 * Renders a device settings screen with two views: an overview (a health entry card, reminders,
 * Telegram sign-in, version and updates) and a health section, switched by a local flag. All data
 * comes from DeviceScreenState, and the screen reports user intents outward as string keys through
 * `action`, plus checkbox toggles through `select`. Leaving the health section, by the on-screen
 * Back button or by system back, always sends "closeHealth" to the caller. DeviceCard gives every
 * section the same card frame, and HealthSummary formats a LocalHealthSnapshot that the caller
 * supplies once data has been read.
 */
package dev.evtarix.nativeapp.device

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Stateless apart from the health/overview flag and scroll position; the caller owns every other
 * value and must handle each action key, such as "permission", "read", "revoke", "checkUpdate",
 * "downloadUpdate", "shareApp", "back" and "closeHealth".
 */
@Composable
fun DeviceToolsScreen(
    state: DeviceScreenState,
    action: (String) -> Unit,
    select: (HealthType, Boolean) -> Unit,
) {
    // The screen opens with the health section closed; it is shown only after the user opens it.
    var showHealth by remember { mutableStateOf(false) }
    // Scroll position starts over whenever the section switches.
    val scroll = remember(showHealth) { ScrollState(0) }
    // Remembered per `action` so BackHandler gets a stable callback; it hides the health section
    // locally and tells the caller in the same step.
    val close = remember(action) { { showHealth = false; action("closeHealth"); Unit } }
    // Enabled only while the health section is open, so in the overview the system back press goes
    // to other handlers or the default behaviour instead of this callback.
    BackHandler(enabled = showHealth, onBack = close)
    // The on-screen Back button has two jobs: inside the health section it acts exactly like
    // system back ("closeHealth"), and in the overview it sends "back" so the caller can leave the
    // screen.
    val next = remember(action) {
        {
            if (showHealth) { showHealth = false; action("closeHealth") } else action("back")
            Unit
        }
    }
    // Modifier order matters: safeDrawingPadding sits outside verticalScroll so system bars never
    // cover the scroll viewport, while the inner padding comes after the scroll so it moves with
    // the content.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(scroll)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The 48 dp minimum height keeps the button a usable touch target.
        TextButton(next, Modifier.heightIn(min = 48.dp)) {
            Text(state.localized("Назад", "Back"))
        }
        Text(
            if (showHealth) state.localized("Здоровье и устройства", "Health & devices")
            else state.localized("Этот телефон", "This phone"),
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            if (showHealth) state.localized(
                "Данные Health Connect за последние 7 дней, включая сегодня.",
                "Health Connect data for the last 7 days, including today.",
            ) else state.localized("Возможности Android и настройки приложения.", "Android features and app settings."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The notice card appears in both views. Only the listed keys get specific wording, and
        // any other non-null key falls through to the generic "unavailable" message.
        if (state.notice != null) DeviceCard(state.localized("Состояние", "Status")) {
            Text(
                when (state.notice) {
                    "permission_required" -> state.localized(
                        "Разрешите чтение выбранных данных. Если доступ был отозван, подключите его заново.",
                        "Allow reading the selected data. Reconnect if access was revoked.",
                    )
                    "disconnected" -> state.localized(
                        "Доступ отключён. Данные скрыты; записи в Health Connect сохранены.",
                        "Access disconnected. Data is hidden; Health Connect records are unchanged.",
                    )
                    "up_to_date" -> state.localized(
                        "В подключённом канале более новой версии нет.",
                        "No newer version is available in this channel.",
                    )
                    "revoke_failed" -> state.localized(
                        "Не удалось отключить доступ. Проверьте разрешения в Health Connect.",
                        "Could not disconnect. Check permissions in Health Connect.",
                    )
                    "update_unavailable" -> state.localized(
                        "Не удалось безопасно проверить обновление. Попробуйте позже.",
                        "The update could not be verified. Try again later.",
                    )
                    else -> state.localized(
                        "Сейчас действие недоступно. Попробуйте позже или проверьте системные настройки.",
                        "This action is unavailable. Try later or check system settings.",
                    )
                },
            )
        }
        // Health section: the privacy card is always shown first, followed either by the
        // availability message or by the controls.
        if (showHealth) {
            DeviceCard(state.localized("Под вашим контролем", "You are in control")) {
                Text(
                    state.localized(
                        "Только чтение на этом телефоне. Показатели не отправляются в аккаунт Evtarix " +
                            "или на сервер. После закрытия экрана они скрываются.",
                        "Read-only on this phone. Measurements are not sent to your Evtarix account " +
                            "or server. They are hidden when you leave this screen.",
                    ),
                )
                TextButton(
                    { action("privacy") },
                ) { Text(state.localized("Как используются данные", "How data is used")) }
            }
            // A non-null healthReason hides all selection, read and revoke controls. Only
            // "android_14_required" has its own text, and every other reason shows the generic
            // unavailability message.
            val reason = state.healthReason
            if (reason != null) DeviceCard(state.localized("Доступность", "Availability")) {
                Text(
                    if (reason == "android_14_required") state.localized(
                        "В этой версии для Health Connect нужен Android 14 или новее. Остальные функции Evtarix доступны.",
                        "This version requires Android 14 or later for Health Connect. Other Evtarix features remain available.",
                    ) else state.localized(
                        "Health Connect сейчас недоступен на этом устройстве или в текущем профиле.",
                        "Health Connect is unavailable on this device or in this profile.",
                    ),
                )
            } else {
                DeviceCard(state.localized("Выберите данные", "Choose data")) {
                    // One row per HealthType entry, in declaration order, so a new enum entry
                    // appears here automatically.
                    for (type in HealthType.entries) {
                        val checked = type in state.selected
                        // The whole row is the toggle target with a checkbox role, and `select`
                        // receives the new value; the row stops responding while busy.
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
                                value = checked,
                                enabled = !state.busy,
                                role = Role.Checkbox,
                                onValueChange = { select(type, it) },
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onCheckedChange leaves click handling to the row's
                            // toggleable, so one tap toggles only once.
                            Checkbox(type in state.selected, null, enabled = !state.busy)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(healthLabel(type, state.english))
                                // Selection and permission are tracked separately: a type can be
                                // selected but not granted, or granted but not selected, and this
                                // line reports only the granted status.
                                val allowed = type in state.granted
                                Text(
                                    state.localized(
                                        if (allowed) "Чтение разрешено" else "Доступ не предоставлен",
                                        if (allowed) "Read access granted" else "Access not granted",
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // Requesting permission needs at least one selected type and no operation in
                    // progress.
                    Button(
                        { action("permission") }, Modifier.fillMaxWidth(),
                        enabled = !state.busy && state.selected.isNotEmpty(),
                    ) {
                        Text(state.localized("Разрешить выбранное", "Allow selected data"))
                    }
                    // Reading needs a type that is both selected and granted. For example,
                    // selected {STEPS, SLEEP} with granted {SLEEP} intersect to {SLEEP}, which
                    // enables the button, while granted {WEIGHT} would leave it disabled.
                    OutlinedButton(
                        { action("read") }, Modifier.fillMaxWidth().testTag("health-read"),
                        enabled = !state.busy && state.selected.intersect(state.granted).isNotEmpty(),
                    ) { Text(state.localized("Показать данные", "Show data")) }
                    // The progress bar shows for exactly as long as the checkboxes and buttons
                    // above are disabled.
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // The summary appears only after the caller has supplied a snapshot, typically in
                // response to "read".
                state.snapshot?.let { HealthSummary(it, state.english) }
                DeviceCard(state.localized("Доступ и источники", "Access & sources")) {
                    Text(state.localized(
                        "Часы передают показатели через совместимое приложение. Наличие и задержка данных зависят от источника. Прямое подключение часов здесь не выполняется.",
                        "Watches provide data through a compatible app. Availability and delay depend on the source. Watches are not paired directly here.",
                    ))
                    // The settings shortcut stays enabled while busy, unlike the other health
                    // actions.
                    OutlinedButton(
                        { action("healthSettings") }, Modifier.fillMaxWidth(),
                    ) { Text(state.localized("Открыть Health Connect", "Open Health Connect")) }
                    // Disconnecting is offered only while some type is granted, and never during
                    // an operation.
                    TextButton(
                        { action("revoke") }, Modifier.fillMaxWidth(),
                        enabled = !state.busy && state.granted.isNotEmpty(),
                    ) { Text(state.localized("Отключить доступ", "Disconnect access")) }
                }
            }
        } else {
            DeviceCard(state.localized("Здоровье и устройства", "Health & devices")) {
                Text(
                    state.localized(
                        "Шаги, сон, тренировки, вес и диапазон пульса. Вы выбираете, какие данные разрешить.",
                        "Steps, sleep, exercise, weight and heart-rate range. You choose which data to allow.",
                    ),
                )
                // Opening the section only flips local state and sends no action; the scroll state
                // is keyed on this flag, so the new view starts at the top.
                Button(
                    { showHealth = true }, Modifier.fillMaxWidth().testTag("open-health"),
                ) {
                    Text(state.localized("Открыть", "Open"))
                }
            }
            DeviceCard(state.localized("Напоминания", "Reminders")) {
                Text(
                    when {
                        // Order of checks matters: when delivery is not configured, that message
                        // wins whatever notificationsAllowed says.
                        !state.notificationConfigured -> state.localized(
                            "Подключение уведомлений готовится. Сейчас push-напоминания не доставляются.",
                            "Notification delivery is being prepared. Push reminders are not delivered yet.",
                        )
                        state.notificationsAllowed -> state.localized(
                            "Системное разрешение включено. Расписание и подключение аккаунта — в настройках Evtarix.",
                            "System permission is enabled. Manage your schedule and account connection in Evtarix settings.",
                        )
                        else -> state.localized(
                            "Системное разрешение выключено.",
                            "System permission is disabled.",
                        )
                    },
                )
                OutlinedButton(
                    { action("notificationSettings") }, Modifier.fillMaxWidth(),
                ) {
                    Text(state.localized("Настройки уведомлений Android", "Android notification settings"))
                }
            }
            // The wording depends only on telegramReady, and the "appLinks" button is always shown
            // so the user can change link handling.
            DeviceCard(state.localized("Вход через Telegram", "Telegram sign-in")) {
                Text(
                    if (state.telegramReady) state.localized(
                        "Android подтвердил связь приложения с доменом Evtarix. Вход доступен на экране аккаунта.",
                        "Android verified the Evtarix app link. Sign in from the account screen.",
                    ) else state.localized(
                        "Возврат в приложение ещё не подтверждён Android. Вход по почте остаётся доступен.",
                        "Android has not verified returning to this app. Email sign-in remains available.",
                    ),
                )
                OutlinedButton({ action("appLinks") }, Modifier.fillMaxWidth()) {
                    Text(state.localized("Настройки открытия ссылок", "Link settings"))
                }
            }
            DeviceCard(state.localized("Версия и обновления", "Version & updates")) {
                // Shows the version name and the build code side by side, taken from state
                // unchanged.
                Text(
                    "Evtarix ${state.version} · ${state.code}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(state.localized("Android Beta", "Android Beta"))
                // When DistributionPolicy.externalUpdates returns false for this distribution, no
                // check or download UI is shown. storeName then either names a store or returns
                // null, which gives the "unavailable" text.
                if (!DistributionPolicy.externalUpdates(state.distribution)) {
                    val store = DistributionPolicy.storeName(state.distribution)
                    Text(
                        if (store != null) state.localized(
                            "Обновления доступны через $store.",
                            "Updates are available through $store.",
                        ) else state.localized(
                            "Канал обновления недоступен.",
                            "The update channel is unavailable.",
                        ),
                    )
                } else {
                    // Without a configured update channel, the check button is replaced by advice
                    // to use the APK file.
                    if (!state.updatesConfigured) {
                        Text(
                            state.localized(
                                "Канал проверки обновлений пока не подключён. Используйте выданный файл APK.",
                                "The update channel is not connected yet. Use the provided APK file.",
                            ),
                        )
                    } else {
                        OutlinedButton(
                            { action("checkUpdate") }, Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        ) {
                            Text(state.localized("Проверить обновления", "Check for updates"))
                        }
                    }
                    // Update details depend only on state.update being non-null, so they still
                    // appear when updatesConfigured is false. The download button is not disabled
                    // while busy.
                    state.update?.let { update ->
                        Text(state.localized("Доступна версия ", "Available: ") + update.version)
                        Text(if (state.english) update.notesEn else update.notesRu)
                        // The SHA-256 value is printed exactly as supplied, so the user can
                        // compare it with the downloaded file.
                        Text(
                            "SHA-256: ${update.sha256}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(
                            { action("downloadUpdate") }, Modifier.fillMaxWidth(),
                        ) {
                            Text(state.localized(
                                "Открыть загрузку в браузере",
                                "Open download in browser",
                            ))
                        }
                    }
                }
                // Sharing is offered for every distribution, outside both update branches.
                TextButton(
                    { action("shareApp") }, Modifier.fillMaxWidth(),
                ) {
                    Text(state.localized("Поделиться ссылкой на Evtarix", "Share a link to Evtarix"))
                }
            }
        }
        // Extra space after the last card, on top of the column's 16 dp spacing, so the final card
        // does not sit flush with the bottom.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Both strings are built before the choice is made, and `english` alone picks between them, so
 * there is no fallback if one of them is empty.
 */
private fun DeviceScreenState.localized(ru: String, en: String) =
    if (english) en else ru

/**
 * An exhaustive `when` used as a value, so adding a HealthType entry will not compile until it
 * gets a label here. It is shared by the checkbox rows and HealthSummary.
 */
fun healthLabel(type: HealthType, en: Boolean): String = when (type) {
    HealthType.STEPS -> if (en) "Steps" else "Шаги"
    HealthType.SLEEP -> if (en) "Sleep" else "Сон"
    HealthType.EXERCISE -> if (en) "Exercise" else "Тренировки"
    HealthType.WEIGHT -> if (en) "Weight" else "Вес"
    HealthType.HEART -> if (en) "Heart rate" else "Пульс"
}

/**
 * Common card frame: full width, surfaceVariant background, a titleLarge heading, then the
 * caller's content, with 12 dp between children.
 */
@Composable
private fun DeviceCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * Lists each granted type from the snapshot with a formatted value in the chosen language, then
 * the read window, any weight timestamp, the data sources and a fixed disclaimer.
 */
@Composable
private fun HealthSummary(snapshot: LocalHealthSnapshot, en: Boolean) {
    // The locale drives month names in dates, digit grouping for steps and the decimal separator
    // for weight.
    val locale = if (en) Locale.ENGLISH else Locale.forLanguageTag("ru")
    // With the window's zone attached, every timestamp, including weightAt, is rendered in that
    // zone, for example "3 Mar, 14:05" in English.
    val formatter = DateTimeFormatter.ofPattern("d MMM, HH:mm", locale)
        .withZone(snapshot.window.zone)
    DeviceCard(if (en) "Last 7 days" else "Последние 7 дней") {
        // The zone ID is printed after the range so the times are not mistaken for device-local
        // times.
        Text(
            formatter.format(snapshot.window.start) + " — " + formatter.format(snapshot.window.end) +
                " · " + snapshot.window.zone.id,
            style = MaterialTheme.typography.bodySmall,
        )
        // Iterates snapshot.granted, not the screen's selection, so a type with no granted read is
        // never listed, even if it is checked above.
        snapshot.granted.forEach { type ->
            val value = when (type) {
                // The integer formatter adds locale grouping: 12345 steps becomes "12,345" in
                // English and uses a space-like separator in Russian.
                HealthType.STEPS -> snapshot.steps?.let {
                    NumberFormat.getIntegerInstance(locale).format(it)
                }
                // Splits total minutes with integer division, for example 425 min gives 7 h 5 min;
                // minutes are not zero-padded.
                HealthType.SLEEP -> snapshot.sleepMinutes?.let { value ->
                    val hours = value / 60
                    val minutes = value % 60
                    if (en) "$hours h $minutes min total" else "$hours ч $minutes мин всего"
                }
                HealthType.EXERCISE -> snapshot.exerciseMinutes?.let {
                    if (en) "$it min total" else "$it мин всего"
                }
                // Rounds to one decimal with the locale's separator: 72.46 becomes "72.5" in
                // English and "72,5" in Russian.
                HealthType.WEIGHT -> snapshot.weightKg?.let {
                    String.format(locale, "%.1f", it) +
                        if (en) " kg · latest" else " кг · последнее"
                }
                // A pulse range appears only when both bounds are present; if either one is
                // missing, the type shows "No data".
                HealthType.HEART -> if (
                    snapshot.pulseMin != null && snapshot.pulseMax != null
                ) if (en) "${snapshot.pulseMin}–${snapshot.pulseMax} bpm"
                else "${snapshot.pulseMin}–${snapshot.pulseMax} уд/мин" else null
            } ?: if (en) "No data" else "Нет данных"
            Text("${healthLabel(type, en)}: $value")
            // Weight alone gets a second line with the measurement time, and it is skipped when
            // weightAt is null.
            if (type == HealthType.WEIGHT) {
                snapshot.weightAt?.let {
                    // A missing origin becomes an empty string, so the line still renders, ending
                    // in " · ".
                    val source = snapshot.weightOrigin ?: ""
                    Text(
                        "${formatter.format(it)} · $source",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Origins are sorted so the list keeps the same order across recompositions and snapshots.
        if (snapshot.origins.isNotEmpty()) {
            Text(
                (if (en) "Sources for these totals: " else "Источники сводки: ") +
                    snapshot.origins.sorted().joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The disclaimer is shown with every summary, whatever data is present.
        Text(
            if (en) "Measurements from your sources; not a medical assessment."
            else "Показатели приложений-источников; это не медицинская оценка.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
