package dev.evtarix.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the email form's lifecycle observer when the effect leaves the composition.
internal class EmailFormDisposable(
    private val lifecycle: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the lifecycle keeps the observer registered after the effect leaves the
     * composition.
     */
    override fun dispose() = lifecycle.lifecycle.removeObserver(observer)
}
