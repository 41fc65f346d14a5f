/*
 * Requires "nat_" plus 43 letters, digits, underscores or hyphens; toString always redacts it.
 */
package dev.evtarix.nativeapp.data

class SessionSecret(private val value: String) {
    init {
        require(value.matches(Regex("nat_[A-Za-z0-9_-]{43}")))
    }

    internal fun reveal(): String = value

    override fun toString(): String = "SessionSecret(REDACTED)"
}
