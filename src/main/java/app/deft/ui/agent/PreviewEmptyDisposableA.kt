/*
 * Compose effect result whose dispose does nothing, for effects without cleanup.
 */
package app.deft.ui.agent

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewEmptyDisposableA : DisposableEffectResult {
    override fun dispose() {
    }
}
