/*
 * Compose effect cleanup that unlinks the overlay's web view from PreviewLink under the slug,
 * detaches it from the bridge, and finally detaches the overlay.
 */
package app.deft.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import app.deft.bridge.DeftJsBridge

internal class OverlayDisposable(
    private val slug: String,
    private val overlay: PreviewOverlayHandle,
    private val bridge: DeftJsBridge
) : DisposableEffectResult {
    override fun dispose() {
        PreviewLink.detach(slug, overlay.web)
        bridge.detach(overlay.web)
        overlay.detach()
    }
}
