/*
 * Saves a pending meal, writing it to storage before the network call so it survives an
 * interruption, and clears it once the server accepts it. After each suspending step,
 * checkCurrent(generation) runs before anything is assigned to stored or mutableState. A revision
 * conflict keeps the meal pending and reloads that day's diary. Invalid input drops the meal and
 * rethrows, while other failures rethrow with it still pending.
 */
package dev.evtarix.nativeapp.entry

import dev.evtarix.nativeapp.data.FailureKind
import dev.evtarix.nativeapp.data.MealDraft
import dev.evtarix.nativeapp.data.NativeFailure
import dev.evtarix.nativeapp.data.PendingMeal
import dev.evtarix.nativeapp.data.StoredSession
import kotlinx.coroutines.flow.update

internal suspend fun EntryViewModel.saveMealAt(
    current: StoredSession,
    exactOperation: PendingMeal,
    generation: Long
) {
    var next = StoredSession(current.grant, exactOperation)
    // The session is persisted before stored is assigned, so the in-memory copy only reflects what
    // was written.
    persist(next)
    checkCurrent(generation)
    stored = next
    mutableState.update {
        it.copy(
            page = EntryPage.AddMeal,
            busy = true,
            pending = true,
            conflict = false
        )
    }
    try {
        requireNotNull(api).saveMeal(current.grant.secret, exactOperation)
        checkCurrent(generation)
        next = StoredSession(current.grant, null)
    } catch (failure: NativeFailure) {
        checkCurrent(generation)
        // A revision conflict reloads the day instead of failing.
        if (failure.kind !=
            FailureKind.RevisionConflict
        ) {
            if (failure.kind == FailureKind.InvalidInput) {
                // Invalid input would fail again on retry, so the pending meal is cleared before
                // the error propagates.
                next = StoredSession(current.grant, null)
                persist(next)
                checkCurrent(generation)
                stored = next
                mutableState.update {
                    it.copy(
                        busy = false
                    )
                }
            }
            throw failure
        }
        // The diary is nulled while the day reloads, and pending stays true.
        mutableState.update {
            it.copy(
                issue = EntryIssue.RevisionConflict,
                conflict = true,
                diary = null
            )
        }
        val diary = requireNotNull(api).diary(current.grant.secret, exactOperation.date)
        checkCurrent(generation)
        mutableState.update {
            it.copy(
                diary = diary
            )
        }
        return
    }
    persist(next)
    checkCurrent(generation)
    stored = next
    mutableState.update {
        it.copy(
            page = EntryPage.Diary,
            busy = false,
            issue = EntryIssue.Saved,
            diary = null,
            draft = MealDraft(),
            pending = false,
            conflict = false
        )
    }
    // The shown date follows the returned diary, not the draft.
    val diary = requireNotNull(api).diary(current.grant.secret, exactOperation.date)
    checkCurrent(generation)
    mutableState.update { it.copy(diary = diary, date = diary.date) }
}
