/*
 * Immutable snapshot of the entry and diary UI that changes only through copies, as EntryFlow
 * makes. A default instance opens on Welcome in Ru, with no errors, not signed in, and a default
 * MealDraft.
 */
package dev.evtarix.nativeapp.entry

import dev.evtarix.nativeapp.data.DiaryDay
import dev.evtarix.nativeapp.data.MealDraft
import java.time.Instant
import java.time.LocalDate

data class EntryState(
  val page: EntryPage = EntryPage.Welcome,
  val language: AppLanguage = AppLanguage.Ru,
  val email: String = "",
  val emailError: Boolean = false,
  val passwordError: Boolean = false,
  val issue: EntryIssue? = null,
  val apiReady: Boolean = false,
  val signedIn: Boolean = false,
  val busy: Boolean = false,
  val retryAt: Instant? = null,
  val resendAt: Instant? = null,
  val expiresAt: Instant? = null,
  val date: LocalDate? = null,
  val diary: DiaryDay? = null,
  val draft: MealDraft = MealDraft(),
  val pending: Boolean = false,
  val conflict: Boolean = false,
  val storageBlocked: Boolean = false
)
