/*
 * Holds the pull animatable, the outgoing search spring and four search state holders. Awaiting
 * run hands them, in declaration order, to closeSearch.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState

private class CloseSearchSecondAction(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val searchSpringOut: SpringSpec<Float>,
    private val searchOpen: MutableState<Boolean>,
    private val imeWanted: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val searchShown: MutableState<Boolean>,
) {
    /**
     * run must be called from a coroutine; the caller's MutableState objects are passed through as
     * references, not copies.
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
