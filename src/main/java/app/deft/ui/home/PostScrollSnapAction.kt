/*
 * Holds pull and a fixed target for a later coroutine.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private class PostScrollSnapAction(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val next: Float,
) {
    /**
     * Suspends and jumps pull to next without animating, stopping any running animation.
     */
    suspend fun run() {
        pull.snapTo(next)
    }
}
