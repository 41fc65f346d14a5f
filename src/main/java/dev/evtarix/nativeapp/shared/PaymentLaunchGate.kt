/*
 * Lets one owner hold the payment launch, releasable only by that same instance.
 */
package dev.evtarix.nativeapp.shared

class PaymentLaunchGate {
    private var owner: Any? = null
    fun acquire(value: Any): Boolean = synchronized(this) {
        if (owner != null) false else { owner = value; true }
    }
    @Synchronized fun release(value: Any) { if (owner === value) owner = null }
}
