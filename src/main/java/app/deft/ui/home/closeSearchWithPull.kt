/*
 * Closes the search overlay by forwarding its pull animation, exit spring and search state holders
 * to closeSearch unchanged and in the same order, suspending until that call returns.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState

suspend fun closeSearchWithPull(
    pull: Animatable<Float, AnimationVector1D>,
    searchSpringOut: SpringSpec<Float>,
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    query: MutableState<String>,
    searchShown: MutableState<Boolean>,
) {
    closeSearch(pull, searchSpringOut, searchOpen, imeWanted, query, searchShown)
}
