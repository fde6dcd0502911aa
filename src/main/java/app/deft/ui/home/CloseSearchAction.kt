/*
 * Stores the pull animatable, the closing spring spec and four search state holders. When run is
 * awaited, it passes them to closeSearch in the order they were declared.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState

private class CloseSearchAction(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val searchSpringOut: SpringSpec<Float>,
    private val searchOpen: MutableState<Boolean>,
    private val imeWanted: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val searchShown: MutableState<Boolean>,
) {
    /**
     * run suspends, so it must be called from a coroutine; the state holders are shared
     * references, so closeSearch works on the caller's own state.
     */
    suspend fun run() {
        closeSearch(
            pull,
            searchSpringOut,
            searchOpen,
            imeWanted,
            query,
            searchShown,
        )
    }
}
