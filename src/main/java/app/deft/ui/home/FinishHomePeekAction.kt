/*
 * Bundles the pull animatable, the search snap offset, the open offset, both search springs, the
 * activity and four search state holders. Awaiting run passes all ten unchanged to snapPull.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState

private class FinishHomePeekAction(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val searchSnapPx: Float,
    private val activity: HomeActivity,
    private val openPx: Float,
    private val searchSpringIn: SpringSpec<Float>,
    private val searchSpringOut: SpringSpec<Float>,
    private val searchOpen: MutableState<Boolean>,
    private val imeWanted: MutableState<Boolean>,
    private val searchShown: MutableState<Boolean>,
    private val query: MutableState<String>,
) {
    /**
     * searchSnapPx and openPx are plain Floats, so they are fixed when this object is built, while
     * the MutableState holders stay shared with the caller.
     */
    suspend fun run() {
        snapPull(
            pull,
            searchSnapPx,
            activity,
            openPx,
            searchSpringIn,
            searchSpringOut,
            searchOpen,
            imeWanted,
            searchShown,
            query,
        )
    }
}
