package dev.evtarix.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.evtarix.nativeapp.R
import dev.evtarix.nativeapp.data.MealDraft
import dev.evtarix.nativeapp.data.Nutrition
import dev.evtarix.nativeapp.entry.AppLanguage
import dev.evtarix.nativeapp.entry.EntryIssue
import dev.evtarix.nativeapp.entry.EntryPage
import dev.evtarix.nativeapp.entry.EntryState
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Every page of the native app. The view model decides which page is shown and which actions take
 * effect; this only draws the state and forwards taps, disabling actions while busy or paused.
 */
@Composable
fun EvtarixApp(
    state: EntryState,
    onOpen: (EntryPage) -> Unit,
    onLanguage: (AppLanguage) -> Unit,
    onEmail: (String) -> Unit,
    onSubmit: (String?) -> Unit,
    onTelegram: () -> Unit,
    onClearIssue: () -> Unit,
    onCode: (String) -> Unit,
    onResend: () -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
    onMove: (Long) -> Unit,
    onChange: (MealDraft) -> Unit,
    onSubmitMeal: (Boolean) -> Unit,
    onShowPending: () -> Unit,
) {
    val copy = remember(state.language) { AppCopy(state.language) }
    val now = rememberNow(state.retryAt, state.resendAt, state.expiresAt)
    val pause = state.retryAt.secondsAfter(now)
    // Actions need what the view model's canAct needs; a tap outside it would be ignored anyway.
    val idle = !state.busy && !state.storageBlocked && pause == 0L
    val back = when (state.page) {
        EntryPage.Password, EntryPage.EmailCode, EntryPage.Preview -> EntryPage.Welcome
        EntryPage.VerifyCode -> EntryPage.EmailCode
        EntryPage.PreviewMeal -> EntryPage.Preview
        EntryPage.AddMeal -> EntryPage.Diary
        else -> null
    }
    BackHandler(enabled = back != null && !state.busy) { back?.let(onOpen) }
    // Scroll position starts over on every page.
    val scroll = remember(state.page) { ScrollState(0) }
    Box(Modifier.fillMaxSize()) {
        Image(
            painterResource(R.drawable.basalt_moss),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.45f),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (back != null) {
                GlyphButton(AppGlyph.Back, copy.back, "back", enabled = !state.busy) { onOpen(back) }
            }
            // A still line rather than an endless animation, which would keep the main looper from idling.
            if (state.busy) Text(copy.text("Подожди немного…", "One moment…"), color = EvtarixColors.Lime, modifier = Modifier.testTag("busy"))
            state.issue?.let { issue ->
                GlassCard(Modifier.fillMaxWidth().testTag("issue")) {
                    Text(copy.issue(issue), color = if (issue == EntryIssue.Saved) EvtarixColors.Lime else EvtarixColors.Text)
                    CanonButton(copy.close, "issue-close", onClick = onClearIssue)
                }
            }
            if (pause > 0) {
                Text(copy.text("Пауза: ещё $pause с", "Pause: $pause s left"), color = EvtarixColors.Amber)
            }
            when (state.page) {
                EntryPage.Welcome -> Welcome(state, copy, idle, onOpen, onLanguage, onTelegram)
                EntryPage.Password -> PasswordPage(state, copy, idle, onEmail, onSubmit, onOpen)
                EntryPage.EmailCode -> EmailCodePage(state, copy, idle, state.resendAt.secondsAfter(now), onEmail, onSubmit)
                EntryPage.VerifyCode -> VerifyCodePage(state, copy, idle, now, onCode, onResend)
                EntryPage.Preview -> {
                    Title(copy.text("Дневник без аккаунта", "Diary without an account"))
                    Text(copy.text(
                        "Так выглядит дневник. Без входа записи не отправляются и не сохраняются.",
                        "This is how the diary looks. Without signing in, entries are neither sent nor saved.",
                    ), color = EvtarixColors.Muted)
                    DayCard(copy, LocalDate.now(), Nutrition(0.0, 0.0, 0.0, 0.0))
                    Text(copy.text("Записей пока нет.", "No entries yet."), color = EvtarixColors.Muted)
                    PrimaryAction(copy.text("Попробовать запись", "Try an entry"), "preview-add", AppGlyph.Plus, idle) {
                        onOpen(EntryPage.PreviewMeal)
                    }
                }
                EntryPage.PreviewMeal -> PreviewMealPage(state, copy, idle, onChange)
                EntryPage.SessionGate -> {
                    BrandMark(Modifier.size(72.dp))
                    Title(copy.text("Проверяем сессию", "Checking your session"))
                    // Retry and sign-out are offered once the check has stopped, with or without an issue.
                    if (!state.busy) {
                        PrimaryAction(copy.text("Повторить проверку", "Check again"), "gate-retry", AppGlyph.Arrow, pause == 0L) { onRetry() }
                        CanonButton(copy.text("Выйти", "Sign out"), "gate-logout", Modifier.fillMaxWidth(), onClick = onLogout)
                    }
                }
                EntryPage.Diary -> DiaryPage(state, copy, idle, onOpen, onRetry, onLogout, onMove, onShowPending)
                EntryPage.AddMeal -> AddMealPage(state, copy, idle, onChange, onSubmitMeal)
            }
        }
    }
}

@Composable
private fun Welcome(
    state: EntryState,
    copy: AppCopy,
    idle: Boolean,
    onOpen: (EntryPage) -> Unit,
    onLanguage: (AppLanguage) -> Unit,
    onTelegram: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BrandMark(Modifier.size(56.dp))
        Image(painterResource(R.drawable.evtarix_wordmark), null, Modifier.weight(1f).height(32.dp).padding(horizontal = 12.dp))
        for (language in AppLanguage.entries) {
            CanonButton(
                language.name.uppercase(),
                "language-${language.name}",
                Modifier.padding(start = 6.dp),
                primary = language == state.language,
            ) { onLanguage(language) }
        }
    }
    Title(copy.text("Дневник питания Evtarix", "Evtarix food diary"))
    Text(copy.text(
        "Войди, чтобы вести дневник на всех устройствах, или посмотри приложение без аккаунта.",
        "Sign in to keep your diary on every device, or look around without an account.",
    ), color = EvtarixColors.Muted)
    if (!state.apiReady) Text(copy.previewNotice, color = EvtarixColors.Amber)
    PrimaryAction(copy.text("Войти по коду из письма", "Sign in with an email code"), "welcome-email", AppGlyph.Email, idle) {
        onOpen(EntryPage.EmailCode)
    }
    CanonButton(copy.text("Войти с паролем", "Sign in with a password"), "welcome-password", Modifier.fillMaxWidth(), idle) {
        onOpen(EntryPage.Password)
    }
    CanonButton(copy.text("Войти через Telegram", "Sign in with Telegram"), "welcome-telegram", Modifier.fillMaxWidth(), idle, onClick = onTelegram)
    CanonButton(copy.text("Посмотреть без аккаунта", "Look around without an account"), "welcome-preview", Modifier.fillMaxWidth(), idle) {
        onOpen(EntryPage.Preview)
    }
}

@Composable
private fun PasswordPage(
    state: EntryState,
    copy: AppCopy,
    idle: Boolean,
    onEmail: (String) -> Unit,
    onSubmit: (String?) -> Unit,
    onOpen: (EntryPage) -> Unit,
) {
    var password by rememberSecret()
    var shown by remember { mutableStateOf(false) }
    Title(copy.text("Вход по паролю", "Sign in with a password"))
    EmailField(state, copy, onEmail)
    // An empty error only colours the field; the issue card above says what is wrong.
    CanonField(
        password,
        { password = it },
        copy.password,
        "password",
        enabled = !state.busy,
        error = if (state.passwordError) "" else null,
        keyboard = KeyboardOptions(keyboardType = KeyboardType.Password),
        transformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        trailing = {
            Box(
                Modifier.size(44.dp).clickable(role = Role.Button) { shown = !shown }.semantics {
                    contentDescription = if (shown) copy.text("Скрыть пароль", "Hide password") else copy.text("Показать пароль", "Show password")
                },
                contentAlignment = Alignment.Center,
                content = { AppIcon(AppGlyph.Eye, Modifier.size(20.dp), EvtarixColors.Muted) },
            )
        },
    )
    PrimaryAction(copy.signIn, "password-submit", AppGlyph.Lock, idle) { onSubmit(password) }
    CanonButton(copy.text("Войти по коду из письма", "Sign in with an email code"), "password-code", Modifier.fillMaxWidth(), idle) {
        onOpen(EntryPage.EmailCode)
    }
}

@Composable
private fun EmailCodePage(
    state: EntryState,
    copy: AppCopy,
    idle: Boolean,
    wait: Long,
    onEmail: (String) -> Unit,
    onSubmit: (String?) -> Unit,
) {
    Title(copy.text("Вход по коду", "Sign in with a code"))
    Text(copy.text(
        "Пришлём код из восьми цифр на почту, привязанную к аккаунту.",
        "We will send an eight-digit code to the email linked to your account.",
    ), color = EvtarixColors.Muted)
    EmailField(state, copy, onEmail)
    PrimaryAction(copy.text("Получить код", "Send code"), "email-submit", AppGlyph.Email, idle && wait == 0L) { onSubmit(null) }
    if (wait > 0) Text(copy.text("Новый код можно запросить через $wait с.", "You can request a new code in $wait s."), color = EvtarixColors.Muted)
}

@Composable
private fun VerifyCodePage(
    state: EntryState,
    copy: AppCopy,
    idle: Boolean,
    now: Instant,
    onCode: (String) -> Unit,
    onResend: () -> Unit,
) {
    var code by rememberSecret()
    val wait = state.resendAt.secondsAfter(now)
    val left = state.expiresAt.secondsAfter(now)
    Title(copy.text("Введи код", "Enter the code"))
    Text(copy.text("Код отправлен на ${state.email}.", "The code was sent to ${state.email}."), color = EvtarixColors.Muted)
    CanonField(
        code,
        { code = it.filter(Char::isDigit).take(8) },
        copy.text("Код из письма", "Code from the email"),
        "code",
        enabled = !state.busy,
        error = if (state.issue == EntryIssue.InvalidCode) "" else null,
        keyboard = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    Text(
        if (left > 0) copy.text("Код действует ещё ${left / 60}:%02d.".format(left % 60), "The code is valid for ${left / 60}:%02d.".format(left % 60))
        else copy.text("Срок кода истёк.", "The code has expired."),
        color = EvtarixColors.Muted,
    )
    PrimaryAction(copy.text("Подтвердить", "Confirm"), "code-submit", AppGlyph.Arrow, idle) { onCode(code) }
    CanonButton(
        if (wait > 0) copy.text("Отправить снова через $wait с", "Resend in $wait s") else copy.text("Отправить код снова", "Resend the code"),
        "code-resend",
        Modifier.fillMaxWidth(),
        idle && wait == 0L,
        onClick = onResend,
    )
}

@Composable
private fun PreviewMealPage(state: EntryState, copy: AppCopy, idle: Boolean, onChange: (MealDraft) -> Unit) {
    // The preview saves nothing: its button only runs the form's own checks, again after each edit.
    var checked by remember(state.draft) { mutableStateOf(false) }
    Title(copy.text("Пробная запись", "Trial entry"))
    MealForm(state, copy, onChange)
    if (checked) {
        Text(
            if (state.draft.valid()) copy.text("Запись заполнена верно. Чтобы сохранить её, войди в аккаунт.", "The entry is valid. Sign in to save it.")
            else copy.issue(EntryIssue.InvalidMeal),
            color = if (state.draft.valid()) EvtarixColors.Lime else EvtarixColors.Error,
        )
    }
    PrimaryAction(copy.text("Проверить", "Check"), "preview-check", AppGlyph.Arrow, idle) { checked = true }
}

@Composable
private fun DiaryPage(
    state: EntryState,
    copy: AppCopy,
    idle: Boolean,
    onOpen: (EntryPage) -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
    onMove: (Long) -> Unit,
    onShowPending: () -> Unit,
) {
    val diary = state.diary
    val date = diary?.date ?: state.date ?: LocalDate.now()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        GlyphButton(AppGlyph.Back, copy.text("Предыдущий день", "Previous day"), "day-previous", idle && diary != null && !state.pending) { onMove(-1) }
        Text(
            dayText(copy, date, diary?.today),
            Modifier.weight(1f).padding(horizontal = 12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        GlyphButton(AppGlyph.Arrow, copy.text("Следующий день", "Next day"), "day-next", idle && diary != null && !state.pending && date < diary.today) {
            onMove(1)
        }
    }
    if (state.pending) {
        GlassCard(Modifier.fillMaxWidth(), accent = true) {
            Text(copy.text("Последняя запись ещё не подтверждена сервером.", "The last entry is not confirmed by the server yet."))
            CanonButton(copy.text("Проверить запись", "Check the entry"), "pending-open", enabled = !state.busy, onClick = onShowPending)
        }
    }
    // A day that failed to load is asked for again through the same check a return to the app runs.
    if (diary == null && !state.busy) {
        CanonButton(copy.text("Загрузить день снова", "Load the day again"), "diary-retry", Modifier.fillMaxWidth(), idle, onClick = onRetry)
    }
    if (diary != null) {
        DayCard(copy, null, diary.totals)
        if (diary.meals.isEmpty()) Text(copy.text("За этот день записей нет.", "No entries for this day."), color = EvtarixColors.Muted)
        for (meal in diary.meals) {
            GlassCard(Modifier.fillMaxWidth(), padding = 14) {
                Text("${meal.time} · ${mealType(copy, meal.mealType)}", color = EvtarixColors.Muted, style = MaterialTheme.typography.labelMedium)
                Text(meal.name, style = MaterialTheme.typography.titleMedium)
                Text("${meal.quantity} ${copy.text("г", "g")} · ${meal.nutrition.kcal.amount()} ${copy.text("ккал", "kcal")}")
                Macros(copy, meal.nutrition)
            }
        }
    }
    PrimaryAction(copy.text("Добавить приём пищи", "Add a meal"), "diary-add", AppGlyph.Plus, idle && diary != null && !state.pending) {
        onOpen(EntryPage.AddMeal)
    }
    CanonButton(copy.text("Выйти", "Sign out"), "diary-logout", Modifier.fillMaxWidth(), !state.busy, onClick = onLogout)
}

@Composable
private fun AddMealPage(
    state: EntryState,
    copy: AppCopy,
    idle: Boolean,
    onChange: (MealDraft) -> Unit,
    onSubmitMeal: (Boolean) -> Unit,
) {
    Title(copy.text("Новая запись", "New entry"))
    state.date?.let { Text(dayText(copy, it, state.diary?.today), color = EvtarixColors.Muted) }
    // After a conflict the reloaded day is shown, so it can be checked before saving again.
    if (state.conflict) state.diary?.let { DayCard(copy, null, it.totals) }
    MealForm(state, copy, onChange)
    // A pending meal is resent unchanged; after a conflict the form is saved against the reloaded day.
    val label = when {
        state.conflict -> copy.text("Сохранить в обновлённый день", "Save to the updated day")
        state.pending -> copy.text("Проверить и отправить снова", "Check and send again")
        else -> copy.text("Сохранить", "Save")
    }
    PrimaryAction(label, "meal-save", AppGlyph.Plus, idle && (!state.conflict || state.diary != null)) { onSubmitMeal(state.conflict) }
}

@Composable
private fun MealForm(state: EntryState, copy: AppCopy, onChange: (MealDraft) -> Unit) {
    val draft = state.draft
    // A pending meal is shown as it was sent and can't be edited.
    val editable = !state.busy && !state.pending
    val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    CanonField(draft.name, { onChange(draft.copy(name = it)) }, copy.text("Что съели", "What you ate"), "meal-name", enabled = editable)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        CanonField(draft.quantity, { onChange(draft.copy(quantity = it)) }, copy.text("Порция, г", "Portion, g"), "meal-quantity", Modifier.weight(1f), editable, keyboard = decimal)
        CanonField(draft.time, { onChange(draft.copy(time = it)) }, copy.text("Время, ЧЧ:ММ", "Time, HH:MM"), "meal-time", Modifier.weight(1f), editable)
    }
    Text(copy.text("На 100 г продукта", "Per 100 g of food"), color = EvtarixColors.Muted, style = MaterialTheme.typography.labelMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CanonField(draft.protein, { onChange(draft.copy(protein = it)) }, copy.text("Белки", "Protein"), "meal-protein", Modifier.weight(1f), editable, keyboard = decimal)
        CanonField(draft.fat, { onChange(draft.copy(fat = it)) }, copy.text("Жиры", "Fat"), "meal-fat", Modifier.weight(1f), editable, keyboard = decimal)
        CanonField(draft.carbs, { onChange(draft.copy(carbs = it)) }, copy.text("Углеводы", "Carbs"), "meal-carbs", Modifier.weight(1f), editable, keyboard = decimal)
    }
    CanonField(draft.kcal, { onChange(draft.copy(kcal = it)) }, copy.text("Ккал", "kcal"), "meal-kcal", enabled = editable, keyboard = decimal)
    for (types in listOf("breakfast", "lunch", "dinner", "snack").chunked(2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (type in types) {
                CanonButton(
                    mealType(copy, type),
                    "meal-type-$type",
                    Modifier.weight(1f),
                    editable,
                    primary = draft.mealType == type,
                ) { onChange(draft.copy(mealType = type)) }
            }
        }
    }
}

@Composable
private fun EmailField(state: EntryState, copy: AppCopy, onEmail: (String) -> Unit) {
    CanonField(
        state.email,
        onEmail,
        copy.email,
        "email",
        enabled = !state.busy,
        error = if (state.emailError) "" else null,
        keyboard = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
}

/** The day's totals; a date is shown above them when the page has no other date line. */
@Composable
private fun DayCard(copy: AppCopy, date: LocalDate?, totals: Nutrition) {
    GlassCard(Modifier.fillMaxWidth(), accent = true) {
        date?.let { Text(dayText(copy, it, it), color = EvtarixColors.Muted) }
        Text("${totals.kcal.amount()} ${copy.text("ккал за день", "kcal for the day")}", style = MaterialTheme.typography.headlineSmall)
        Macros(copy, totals)
    }
}

@Composable
private fun Macros(copy: AppCopy, value: Nutrition) {
    val grams = copy.text("г", "g")
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("${copy.text("Б", "P")} ${value.protein.amount()} $grams", color = EvtarixColors.Protein)
        Text("${copy.text("Ж", "F")} ${value.fat.amount()} $grams", color = EvtarixColors.Amber)
        Text("${copy.text("У", "C")} ${value.carbs.amount()} $grams", color = EvtarixColors.Carbs)
    }
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun GlyphButton(glyph: AppGlyph, label: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(11.dp)
    Box(
        Modifier.size(44.dp).alpha(if (enabled) 1f else 0.35f).clip(shape).border(1.dp, EvtarixColors.Outline, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).testTag(tag)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { AppIcon(glyph, Modifier.size(22.dp)) }
}

/**
 * A password or code typed on this page; it is dropped when the app goes to the background.
 */
@Composable
private fun rememberSecret(): MutableState<String> {
    val secret = remember { mutableStateOf("") }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) secret.value = "" }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return secret
}

/**
 * The clock the countdowns read: it ticks each second while a deadline lies ahead and is read
 * again whenever the app comes back to the foreground.
 */
@Composable
private fun rememberNow(vararg deadlines: Instant?): Instant {
    var now by remember { mutableStateOf(Instant.now()) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) now = Instant.now() }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(*deadlines) {
        now = Instant.now()
        while (deadlines.any { it != null && now.isBefore(it) }) {
            delay(1000)
            now = Instant.now()
        }
    }
    return now
}

/** Whole seconds, rounded up, from now until this deadline; 0 once it has passed or when there is none. */
private fun Instant?.secondsAfter(now: Instant): Long =
    if (this == null || !now.isBefore(this)) 0 else (Duration.between(now, this).toMillis() + 999) / 1000

private fun Double.amount(): String = if (this % 1.0 == 0.0) "%.0f".format(this) else "%.1f".format(this)

private fun dayText(copy: AppCopy, date: LocalDate, today: LocalDate?): String {
    val locale = Locale(copy.text("ru", "en"))
    val day = date.format(DateTimeFormatter.ofPattern("d MMMM", locale))
    return if (date == today) copy.text("Сегодня, $day", "Today, $day") else date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", locale))
}

private fun mealType(copy: AppCopy, type: String): String = when (type) {
    "breakfast" -> copy.text("Завтрак", "Breakfast")
    "lunch" -> copy.text("Обед", "Lunch")
    "dinner" -> copy.text("Ужин", "Dinner")
    else -> copy.text("Перекус", "Snack")
}
