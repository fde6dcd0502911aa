/*
 * Compose effect cleanup that removes the lifecycle observer first and then disposes the preview
 * surface, so the observer is detached before the surface is torn down.
 */
package app.deft.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleSurfaceDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val surface: PreviewHostSurface
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        surface.dispose()
    }
}
