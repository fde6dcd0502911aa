/*
 * Holds pull and a target value fixed at construction.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private class SnapPullAction(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val next: Float,
) {
    /**
     * Must run in a coroutine; snapTo sets the value immediately and stops any running animation.
     */
    suspend fun run() {
        pull.snapTo(next)
    }
}
