/*
 * Pure transitions over EntryState for the entry flow: each call returns a modified copy and
 * leaves its input unchanged.
 */
package dev.evtarix.nativeapp.entry

object EntryFlow {
  private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

  fun open(state: EntryState, page: EntryPage): EntryState =
    state.copy(page = page, issue = null, emailError = false, passwordError = false)

  fun editEmail(state: EntryState, email: String): EntryState =
    state.copy(email = email, emailError = false, issue = null)

  fun submit(state: EntryState, password: String? = null): EntryState {
    val trimmed = state.email.trim()
    // An address over 254 characters fails even when the pattern matches.
    val invalid = trimmed.length > 254 || !emailPattern.matches(trimmed)
    val missing = state.page == EntryPage.Password && password.isNullOrEmpty()
    // Both flags may be set at once, but InvalidEmail takes the issue slot; the password is only
    // checked here and is never stored.
    val issue = when {
      invalid -> EntryIssue.InvalidEmail
      missing -> EntryIssue.MissingPassword
      else -> null
    }
    return state.copy(email = trimmed, emailError = invalid, passwordError = missing, issue = issue)
  }
}
