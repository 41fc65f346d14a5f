/*
 * Supplies a push token asynchronously, or a reason it cannot.
 */
package dev.evtarix.nativeapp.shared

interface NotificationProvider {
  fun unavailableReason(): String?
  fun token(result: (Result<String>) -> Unit)
}
