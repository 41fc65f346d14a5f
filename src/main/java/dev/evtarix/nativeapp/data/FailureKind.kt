/*
 * Enumerates failure categories carried by NativeFailure; EncryptedSessionStore raises only
 * Storage.
 */
package dev.evtarix.nativeapp.data

enum class FailureKind {
    Network,
    Tls,
    Protocol,
    ServerVersion,
    Unauthorized,
    InvalidCredentials,
    InvalidCode,
    ExistingAccount,
    RateLimited,
    EmailUnavailable,
    RevisionConflict,
    Conflict,
    InvalidInput,
    Unavailable,
    Storage,
}
