/*
 * Returned from a DisposableEffect so that an observer registered on a lifecycle is removed once
 * the effect leaves composition or its keys change.
 */
package com.lanletro.messenger.ui.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes [observer] from [lifecycleOwner]'s lifecycle when the effect is disposed. */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
