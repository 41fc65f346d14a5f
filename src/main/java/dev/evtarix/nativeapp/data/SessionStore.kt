/*
 * Suspending load, save and clear of one StoredSession; load may return null.
 */
package dev.evtarix.nativeapp.data

interface SessionStore {
    suspend fun load(): StoredSession?
    suspend fun save(value: StoredSession)
    suspend fun clear()
}
