/*
 * Returns the home screen to its starting layout after a reset request, then brings the agent
 * panel back or hides it.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

suspend fun reconcileSearchAndAgent(
    pagerState: PagerState,
    activity: HomeActivity,
    reset: State<Int>,
    pull: Animatable<Float, AnimationVector1D>,
    searchSpringOut: SpringSpec<Float>,
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    query: MutableState<String>,
    searchShown: MutableState<Boolean>,
    agentSpringIn: SpringSpec<Float>,
    agentFocusInput: MutableState<Boolean>,
    agentStartListen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringOut: SpringSpec<Float>,
) {
    // Zero or negative reset values leave everything untouched; any positive value runs the whole
    // sequence on each call.
    if (reset.value > 0) {
        // Each step suspends until done, so the pager finishes scrolling to page 0 before search
        // closes, and search closes before the agent panel changes.
        scrollToFirstPage(pagerState)
        closeSearchWithPull(pull, searchSpringOut, searchOpen, imeWanted, query, searchShown)
        // A pending reopen request is consumed once and brings the agent back instead of hiding it.
        if (activity.reopenAgent) {
            // Cleared before showAgent runs, so a later reset with no new request takes the hide
            // branch.
            activity.reopenAgent = false
            showAgent(agentSpringIn, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal)
        } else {
            hideAgent(activity, agentSpringOut, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal)
        }
    }
}
