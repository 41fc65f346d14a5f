package dev.evtarix.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches the observer from the owner's lifecycle, so callbacks stop once the effect is
     * disposed.
     */
    override fun dispose() = lifecycle.lifecycle.removeObserver(observer)
}
