/*
 * Compose effect result that performs no work when the effect is disposed.
 */
package app.deft.ui.agent

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewEmptyDisposableC : DisposableEffectResult {
    override fun dispose() {
    }
}
