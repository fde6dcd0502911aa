/*
 * Returned as a Compose DisposableEffect's cleanup result, it detaches the observer from the
 * lifecycle when the effect is disposed.
 */
package app.deft.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
