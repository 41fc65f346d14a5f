/*
 * Drives sign-in by password or emailed eight-digit code, restores a stored session, and shows and
 * edits a meal diary through a NativeApi, with sessions kept in a SessionStore. UI actions read
 * and update one MutableStateFlow of EntryState. Network work runs through runOperation, which
 * gives each coroutine a generation number; checkCurrent compares that number after each
 * suspension so stale results are dropped. background() and clearSession raise the generation and
 * cancel the running job. resume() reloads the stored session, checks it with the server and loads
 * profile and diary. A mutex orders storage calls, and a failed clear blocks actions until resume
 * retries the logout.
 */
package dev.evtarix.nativeapp.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.evtarix.nativeapp.data.EmailChallenge
import dev.evtarix.nativeapp.data.FailureKind
import dev.evtarix.nativeapp.data.MealDraft
import dev.evtarix.nativeapp.data.NativeApi
import dev.evtarix.nativeapp.data.NativeFailure
import dev.evtarix.nativeapp.data.SessionGrant
import dev.evtarix.nativeapp.data.SessionStore
import dev.evtarix.nativeapp.data.StoredSession

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * With api or store left null, submit reports ServiceNotConnected and resume returns early. The
 * now clock is used for every expiry and wait comparison, so it can be replaced with a fixed
 * clock.
 */
class EntryViewModel(
    internal val api: NativeApi? = null,
    private val store: SessionStore? = null,
    private val now: () -> Instant = { Instant.now() },
) : ViewModel() {
    internal val mutableState = MutableStateFlow(EntryState(apiReady = api != null))
    val state: StateFlow<EntryState> = mutableState.asStateFlow()
    // Non-null means signed in as far as open() routing is concerned; its pending operation
    // decides whether loading lands on AddMeal.
    internal var stored: StoredSession? = null
    // Holds the challenge returned by startEmail. open, resendCode, accept and clearSession set it
    // back to null, and verifyCode refuses to proceed without an unexpired one.
    private var challenge: EmailChallenge? = null
    // Raised by runOperation, background and clearSession; any operation holding an older id fails
    // checkCurrent at its next check.
    private var generation = 0L
    // Stays UTC until loadProfileAndDiary reads the profile, and decides both "today" and the
    // default meal time.
    private var timezone: ZoneId = ZoneId.of("UTC")
    private var foreground = true
    // True while the logout and clear coroutine runs; logout and resume do nothing during that
    // time.
    private var clearingSession = false
    // Serializes store load, save and clear so they never overlap.
    private val storageGate = Mutex()
    private var operation: Job? = null

    fun changeLanguage(language: AppLanguage) {
        mutableState.update { it.copy(language = language) }
    }

    fun clearIssue() {
        mutableState.update { it.copy(issue = null) }
    }

    fun telegram() {
        mutableState.update { it.copy(issue = EntryIssue.TelegramNotConnected) }
    }

    // Ignored while busy; input is cut to its first 254 characters.
    fun editEmail(email: String) {
        if (!state.value.busy) {
            mutableState.update { EntryFlow.editEmail(it, email.take(254)) }
        }
    }

    // Signed out, only the listed entry and preview pages can be opened. Signed in, only Diary can
    // be opened, or AddMeal when a diary is loaded and no pending save exists.
    fun open(page: EntryPage) {
        if (state.value.busy || state.value.storageBlocked) return
        if (stored == null) {
            if (page !in setOf(
                    EntryPage.Welcome,
                    EntryPage.Password,
                    EntryPage.EmailCode,
                    EntryPage.Preview,
                    EntryPage.PreviewMeal,
                )
            ) {
                return
            }
            // Switching pages abandons any email challenge, and expiresAt is cleared with it
            // below.
            challenge = null
            mutableState.update { current ->
                // Leaving the preview drops its selected day and meal draft.
                val toWelcome = current.page in setOf(EntryPage.Preview, EntryPage.PreviewMeal) &&
                    page !in setOf(EntryPage.Preview, EntryPage.PreviewMeal)
                EntryFlow.open(current, page).copy(
                    date = if (toWelcome) null else current.date,
                    expiresAt = null,
                    draft = if (toWelcome) MealDraft() else current.draft,
                )
            }
        } else if (page == EntryPage.Diary) {
            mutableState.update { it.copy(page = page, issue = null) }
        } else if (page == EntryPage.AddMeal && state.value.diary != null && !state.value.pending) {
            // A draft with a non-blank time is kept; otherwise the time is filled in from now in
            // the profile timezone, so an instant that reads 09:07 there gives "09:07".
            mutableState.update {
                it.copy(
                    page = page,
                    issue = null,
                    draft = it.draft.takeIf { value -> value.time.isNotBlank() }
                        ?: MealDraft(time = now().atZone(timezone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))),
                )
            }
        }
    }

    // Works only from Password or EmailCode, and on EmailCode only after resendAt has passed. If
    // EntryFlow.submit sets an issue, that state is kept and nothing is sent.
    fun submit(password: String? = null) {
        if (!canAct() || state.value.page !in setOf(EntryPage.Password, EntryPage.EmailCode) ||
            (state.value.page == EntryPage.EmailCode && state.value.resendAt.waiting())
        ) {
            return
        }
        val command = EntryFlow.submit(state.value, password)
        mutableState.value = command
        if (command.issue != null) {
            return
        }
        val currentApi = api
        if (currentApi == null || store == null) {
            mutableState.update { it.copy(issue = EntryIssue.ServiceNotConnected) }
            return
        }
        // The page is taken from the command, so the branch does not depend on later state
        // changes.
        val targetPage = command.page
        runOperation { id ->
            ensureServiceReady(id)
            if (targetPage == EntryPage.Password) {
                // A null password here makes requireNotNull throw, which runOperation's catch-all
                // reports as Unavailable.
                accept(currentApi.passwordLogin(command.email, requireNotNull(password)), id)
            } else {
                // A 60-second wait is set before the request, so a failed start still holds off an
                // immediate repeat. A success replaces it with the server's value, where
                // resendSeconds 30 gives now plus 30 seconds.
                mutableState.update { it.copy(resendAt = now().plusSeconds(60)) }
                val current = currentApi.startEmail(command.email)
                // The check comes before the challenge is stored, so a superseded response does
                // not overwrite newer state.
                checkCurrent(id)
                challenge = current
                mutableState.update {
                    it.copy(
                        page = EntryPage.VerifyCode,
                        resendAt = now().plusSeconds(current.resendSeconds.toLong()),
                        expiresAt = current.expiresAt,
                    )
                }
            }
        }
    }

    fun verifyCode(code: String) {
        if (!canAct() || state.value.page != EntryPage.VerifyCode || api == null) return
        val current = challenge
        // At or after expiresAt counts as expired: with expiresAt 12:00:00 and now 12:00:00, the
        // user is sent back to EmailCode.
        if (current == null || !now().isBefore(current.expiresAt)) {
            challenge = null
            mutableState.update {
                it.copy(
                    page = EntryPage.EmailCode,
                    expiresAt = null,
                    issue = EntryIssue.CodeExpired,
                )
            }
            return
        }
        // The code must be exactly eight ASCII digits, so "12345678" passes and "1234567" or "1234
        // 5678" is rejected.
        if (!Regex("[0-9]{8}").matches(code)) {
            mutableState.update { it.copy(issue = EntryIssue.InvalidCode) }
            return
        }
        runOperation { id ->
            accept(api.verifyEmail(current, code), id)
        }
    }

    fun resendCode() {
        if (!canAct() || state.value.resendAt.waiting() || state.value.page != EntryPage.VerifyCode) return
        challenge = null
        // With the page moved back to EmailCode, the submit() below takes its email branch and
        // requests a new code without a password.
        mutableState.update { it.copy(page = EntryPage.EmailCode, expiresAt = null) }
        submit()
    }

    fun resume() {
        // Foreground is restored even when api or store is missing, which re-enables canAct.
        foreground = true
        val currentApi = api ?: return
        val currentStore = store ?: return
        if (state.value.busy || clearingSession) return
        // A blocked store makes resume retry the logout, and through it the clear, instead of
        // loading.
        if (state.value.storageBlocked) {
            logout()
            return
        }
        if (state.value.retryAt.waiting()) return
        // The page is saved before SessionGate is shown, so a signed-out user can be returned to
        // it.
        val route = state.value.page
        mutableState.update { it.copy(page = EntryPage.SessionGate, diary = null) }
        runOperation { id ->
            val loaded = storageGate.withLock { currentStore.load() }
            checkCurrent(id)
            // Another account's meal data must not survive a session switch.
            if (stored?.grant?.session?.accountId != loaded?.grant?.session?.accountId) {
                mutableState.update {
                    it.copy(
                        date = null,
                        draft = MealDraft(),
                        pending = false,
                        conflict = false,
                    )
                }
            }
            stored = loaded
            mutableState.update { it.copy(signedIn = loaded != null) }
            if (loaded == null) {
                ensureServiceReady(id)
            }
            if (loaded == null) {
                mutableState.update {
                    it.copy(
                        page = if (route in setOf(
                                EntryPage.Welcome,
                                EntryPage.Password,
                                EntryPage.EmailCode,
                                EntryPage.VerifyCode,
                                EntryPage.Preview,
                            )
                        ) {
                            route
                        } else {
                            EntryPage.Welcome
                        },
                        diary = null,
                        date = null,
                        draft = MealDraft(),
                        pending = false,
                        conflict = false,
                    )
                }
                return@runOperation
            }
            // A session already past its local expiry is treated as Unauthorized. stored is now
            // set, so runOperation clears it with SessionExpired.
            if (!now().isBefore(loaded.grant.session.expiresAt)) {
                throw NativeFailure(FailureKind.Unauthorized)
            }
            val current = currentApi.session(loaded.grant.secret)
            checkCurrent(id)
            // Any difference between the server's session and the stored one is treated as
            // Unauthorized.
            if (current != loaded.grant.session) {
                throw NativeFailure(FailureKind.Unauthorized)
            }
            // A pending save's date takes priority over the date currently selected.
            loadProfileAndDiary(id, loaded.pending?.date ?: state.value.date)
        }
    }

    fun background() {
        foreground = false
        // Raising the generation makes any running block fail checkCurrent even if cancellation
        // has not reached it yet.
        generation += 1
        operation?.cancel()
        operation = null
        mutableState.update {
            it.copy(
                page = if (stored == null && it.page !in setOf(EntryPage.Diary, EntryPage.AddMeal)) it.page else EntryPage.SessionGate,
                busy = clearingSession,
                issue = if (it.busy && stored == null && !clearingSession) EntryIssue.Interrupted else it.issue,
                diary = null,
            )
        }
    }

    fun refresh() {
        if (!state.value.busy) resume()
    }

    fun moveDay(offset: Long) {
        val current = state.value.diary ?: return
        if (!canAct() || state.value.pending) return
        val target = current.date.plusDays(offset)
        // Future days are refused: with the diary on today, offset 1 is ignored and offset -1
        // loads yesterday.
        if (target > current.today) return
        val grant = stored?.grant ?: return
        val secret = grant.secret ?: return
        // Date, diary and draft are reset before loading, so a failed load leaves no diary on
        // screen.
        mutableState.update { it.copy(date = target, diary = null, draft = MealDraft()) }
        runOperation { id ->
            val loaded = requireNotNull(api).diary(secret, target)
            checkCurrent(id)
            mutableState.update { it.copy(page = EntryPage.Diary, diary = loaded) }
        }
    }

    fun editDraft(draft: MealDraft) {
        if (!state.value.busy && !state.value.pending) {
            mutableState.update { it.copy(draft = draft, issue = null) }
        }
    }

    fun saveMeal(resolveConflict: Boolean = false) {
        if (!canAct()) return
        val currentStored = stored ?: return
        val diary = state.value.diary
        // A conflict is resolved by rebuilding the draft against the current diary revision, and
        // only when the diary shows the pending date. Otherwise a stored pending operation is
        // resent unless it is in conflict, and a valid draft becomes a new operation.
        val operation = when {
            resolveConflict -> {
                if (!state.value.conflict || diary == null || diary.date != currentStored.pending?.date) {
                    return
                }
                state.value.draft.operation(diary.date, diary.revision)
            }
            currentStored.pending != null -> {
                if (state.value.conflict) return
                currentStored.pending
            }
            diary != null && state.value.draft.valid() -> state.value.draft.operation(diary.date, diary.revision)
            else -> {
                mutableState.update { it.copy(issue = EntryIssue.InvalidMeal) }
                return
            }
        }
        runOperation { id -> saveMealAt(currentStored, operation, id) }
    }

    fun showPending() {
        // Reopens the stored pending draft on AddMeal. A known conflict is reported as
        // RevisionConflict, otherwise as SaveUncertain.
        val pending = stored?.pending ?: return
        if (!state.value.busy) {
            mutableState.update {
                it.copy(
                    page = EntryPage.AddMeal,
                    draft = pending.draft,
                    date = pending.date,
                    pending = true,
                    issue = if (it.conflict) EntryIssue.RevisionConflict else EntryIssue.SaveUncertain,
                )
            }
        }
    }

    fun logout() {
        if (clearingSession) return
        clearSession(stored?.grant)
    }

    internal fun clearSession(old: SessionGrant?, issue: EntryIssue? = null) {
        generation += 1
        operation?.cancel()
        operation = null
        clearingSession = true
        stored = null
        challenge = null
        // The whole state is replaced and only the language is kept; busy stays true until the
        // cleanup below finishes.
        mutableState.value = EntryState(
            language = state.value.language,
            issue = issue,
            apiReady = api != null,
            busy = true,
        )
        // UNDISPATCHED starts the cleanup at once in the caller, and NonCancellable lets
        // revocation and clear finish even if the scope is cancelled.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            withContext(NonCancellable) {
                // With no grant, revocation counts as done. With a null api the call yields null,
                // which also counts as success.
                val revoked = old == null || runCatching { api?.logout(old.secret) }.isSuccess
                val cleared = runCatching { storageGate.withLock { store?.clear() } }.isSuccess
                clearingSession = false
                // A failed clear sets storageBlocked, which blocks every action until resume
                // retries the logout. An unconfirmed revocation is reported unless an issue is set.
                mutableState.update {
                    it.copy(
                        busy = false,
                        storageBlocked = !cleared,
                        issue = if (revoked) it.issue else it.issue ?: EntryIssue.SignedOutOffline,
                    )
                }
            }
        }
    }

    private suspend fun accept(grant: SessionGrant, id: Long) {
        checkCurrent(id)
        // A grant that has already expired is rejected as a Protocol failure before anything is
        // stored.
        if (!now().isBefore(grant.session.expiresAt)) throw NativeFailure(FailureKind.Protocol)
        val value = StoredSession(grant)
        try {
            persist(value)
        } catch (failure: NativeFailure) {
            // A session that can't be stored is revoked on the server.
            withContext(NonCancellable) { runCatching { api?.logout(grant.secret) } }
            throw failure
        }
        // If superseded at this point, the session is saved but not adopted in memory, so a later
        // resume loads it from the store.
        checkCurrent(id)
        stored = value
        mutableState.update {
            it.copy(
                signedIn = true,
                date = null,
                draft = MealDraft(),
                pending = false,
                conflict = false,
            )
        }
        challenge = null
        mutableState.update {
            it.copy(
                page = EntryPage.SessionGate,
                email = "",
                retryAt = null,
                resendAt = null,
                expiresAt = null,
            )
        }
        loadProfileAndDiary(id)
    }

    // The profile is loaded first because its timezone decides "today" when no date is given. A
    // pending save opens AddMeal with its draft and SaveUncertain; otherwise the diary is shown
    // with no issue.
    private suspend fun loadProfileAndDiary(id: Long, selectedDate: LocalDate? = null) {
        val currentStored = requireNotNull(stored)
        val currentApi = requireNotNull(api)
        val secret = currentStored.grant.secret
        val profile = currentApi.profile(secret)
        checkCurrent(id)
        timezone = profile.timezone
        val target = selectedDate ?: now().atZone(timezone).toLocalDate()
        val diary = currentApi.diary(secret, target)
        checkCurrent(id)
        mutableState.update {
            it.copy(
                page = if (currentStored.pending == null) EntryPage.Diary else EntryPage.AddMeal,
                diary = diary,
                date = diary.date,
                draft = currentStored.pending?.draft ?: it.draft,
                pending = currentStored.pending != null,
                conflict = false,
                issue = if (currentStored.pending == null) null else EntryIssue.SaveUncertain,
            )
        }
    }

    // Null means no wait. A wait ends exactly at the instant, because the test is strictly before.
    private fun Instant?.waiting(): Boolean = this != null && now().isBefore(this)

    private suspend fun ensureServiceReady(id: Long) {
        requireNotNull(api).checkService()
        checkCurrent(id)
    }

    internal suspend fun persist(value: StoredSession) {
        storageGate.withLock {
            requireNotNull(store).save(value)
        }
    }

    // Actions need to be not busy, not blocked, in the foreground and past any server retry delay.
    private fun canAct(): Boolean = !state.value.busy && !state.value.storageBlocked && foreground && !state.value.retryAt.waiting()

    internal fun checkCurrent(id: Long) {
        // Throws the same CancellationException type that runOperation catches, so a stale
        // operation ends quietly without setting an issue.
        if (id != generation || !foreground) throw CancellationException("Superseded operation")
    }

    private fun runOperation(block: suspend (Long) -> Unit) {
        // Only one operation runs at a time; starting a new one cancels the previous one and gives
        // it a fresh id.
        operation?.cancel()
        val id = ++generation
        mutableState.update { it.copy(busy = true, issue = null) }
        operation = viewModelScope.launch {
            try {
                block(id)
                if (id == generation) mutableState.update { it.copy(busy = false) }
            } catch (error: CancellationException) {
                if (id == generation) mutableState.update { it.copy(busy = false) }
            } catch (error: NativeFailure) {
                if (id == generation) {
                    // An Unauthorized failure while signed in ends the session with
                    // SessionExpired. Other failures keep the user where they are and set an
                    // issue.
                    if (error.kind == FailureKind.Unauthorized && stored != null) {
                        clearSession(stored?.grant, issueFor(error.kind))
                    } else {
                        val pending = stored?.pending != null
                        mutableState.update {
                            it.copy(
                                busy = false,
                                pending = pending,
                                conflict = error.kind == FailureKind.RevisionConflict,
                                issue = issueFor(error.kind),
                                retryAt = if (error.retrySeconds > 0) now().plusSeconds(error.retrySeconds.toLong()) else it.retryAt,
                            )
                        }
                    }
                }
            } catch (_: Throwable) {
                // Any other error, including a failed requireNotNull, is reported as Unavailable,
                // and only when the operation is still current.
                if (id == generation) {
                    mutableState.update {
                        it.copy(
                            busy = false,
                            pending = stored?.pending != null,
                            issue = EntryIssue.Unavailable,
                        )
                    }
                }
            }
        }
    }

    internal fun issueFor(kind: FailureKind): EntryIssue {
        return when (kind) {
            // A network failure while a save is pending is reported as SaveUncertain instead of
            // Network.
            FailureKind.Network -> if (state.value.pending) EntryIssue.SaveUncertain else EntryIssue.Network
            FailureKind.Tls -> EntryIssue.Tls
            FailureKind.Protocol -> EntryIssue.Protocol
            FailureKind.ServerVersion -> EntryIssue.ServerUpdate
            FailureKind.Unauthorized -> EntryIssue.SessionExpired
            FailureKind.InvalidCredentials -> EntryIssue.InvalidCredentials
            FailureKind.InvalidCode -> EntryIssue.InvalidCode
            FailureKind.ExistingAccount -> EntryIssue.ExistingAccount
            FailureKind.RateLimited -> EntryIssue.RateLimited
            FailureKind.EmailUnavailable -> EntryIssue.EmailUnavailable
            FailureKind.RevisionConflict -> EntryIssue.RevisionConflict
            FailureKind.Conflict -> EntryIssue.Conflict
            // Invalid input is reported against the meal on AddMeal and against the email anywhere
            // else.
            FailureKind.InvalidInput -> if (state.value.page == EntryPage.AddMeal) {
                EntryIssue.InvalidMeal
            } else {
                EntryIssue.InvalidEmail
            }
            FailureKind.Unavailable -> EntryIssue.Unavailable
            FailureKind.Storage -> EntryIssue.Storage
        }
    }
}
