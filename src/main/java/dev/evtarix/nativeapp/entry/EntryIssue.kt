/*
 * Codes carried in EntryState.issue: besides validation and network failures, they cover sessions,
 * meals, conflicts and the non-error Saved.
 */
package dev.evtarix.nativeapp.entry

enum class EntryIssue {
  InvalidEmail, MissingPassword, ServiceNotConnected, TelegramNotConnected, Network, Tls, Protocol,
  ServerUpdate, InvalidCredentials, InvalidCode, CodeExpired, ExistingAccount, RateLimited,
  EmailUnavailable, SessionExpired, Storage, Unavailable, InvalidMeal, SaveUncertain,
  RevisionConflict, Conflict, Saved, SignedOutOffline, Interrupted
}
