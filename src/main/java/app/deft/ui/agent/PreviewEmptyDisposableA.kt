package app.deft.ui.agent

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result for an effect with nothing to release.
 */
private class PreviewEmptyDisposableA : DisposableEffectResult {
    override fun dispose() {
    }
}
