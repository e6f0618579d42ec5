/*
 * Adapts observer removal to the DisposableEffectResult that Compose calls when the effect leaves
 * composition or restarts on changed keys.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Удаляет lifecycle-observer, когда вызывающий compose-блок покидает композицию. */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the owner captured at construction, not whichever owner is current at disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
