/*
 * Runs health loads and revokes against a HealthSource and exposes the latest snapshot or an error
 * code. Every load and revoke first clears state and captures the generation. Later writes land
 * only if no clear, load or revoke has started since then.
 */
package dev.evtarix.nativeapp.device

import java.util.concurrent.CancellationException

// A generation counter keeps a cleared or superseded request
// from writing its results into the next one.
class HealthSession(private val source: HealthSource) {
    var snapshot: LocalHealthSnapshot? = null
        private set
    var error: String? = null
        private set
    private var generation = 0L

    fun clear() {
        generation++
        snapshot = null
        error = null
    }

    /**
     * Returns null and sets error when the source is unavailable, when none of the selected types
     * is permitted, or when reading fails.
     */
    suspend fun load(window: HealthWindow, selected: Set<HealthType>): LocalHealthSnapshot? {
        clear()
        val current = generation
        try {
            if (source.availability() != null) {
                error = "unavailable"
                return null
            }
            val allowed = source.permissions().intersect(selected)
            // A clear during the permission query means a newer call owns the state, so this one
            // stops without writing.
            if (current != generation) return null
            if (allowed.isEmpty()) {
                error = "permission_required"
                return null
            }
            source.read(window, allowed).also {
                if (current == generation) snapshot = it
            }
        } catch (_: SecurityException) {
            if (current == generation) error = "permission_required"
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (current == generation) error = "unavailable"
        }
        // After a successful read with an unchanged generation, snapshot holds the value just
        // stored.
        return snapshot.takeIf { current == generation }
    }

    suspend fun revoke() {
        clear()
        val current = generation
        try {
            source.revoke()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (current == generation) error = "revoke_failed"
        }
    }
}
