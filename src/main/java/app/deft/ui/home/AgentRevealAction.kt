/*
 * Turns a pending Agent request into an open Agent page. In HomeActivity, the request flag is
 * collected from the activity's openAgent. run checks that flag, calls showAgent and then clears
 * openAgent. showAgent sets the focus and listen flags, marks the page open and springs
 * agentReveal toward 1 on the given scope.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reveals the Agent page once it has been requested, then clears the request. */
internal class AgentRevealAction(
    private val activity: HomeActivity,
    private val wantAgent: State<Boolean>,
    private val agentSpringIn: SpringSpec<Float>,
    private val agentFocusInput: MutableState<Boolean>,
    private val agentStartListen: MutableState<Boolean>,
    private val agentOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val agentReveal: Animatable<Float, AnimationVector1D>
) {
    fun run() {
        if (wantAgent.value) {
            showAgent(agentSpringIn, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal)
            // Resetting to false lets a later request flip it back to true, which restarts the
            // LaunchedEffect keyed on it in HomeActivity.
            activity.openAgent.value = false
        }
    }
}

/** Opens the Agent page and springs its reveal in. */
internal fun showAgent(
    agentSpringIn: SpringSpec<Float>,
    agentFocusInput: MutableState<Boolean>,
    agentStartListen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    agentReveal: Animatable<Float, AnimationVector1D>,
    focusInput: Boolean = false,
    startListen: Boolean = false,
) {
    agentFocusInput.value = focusInput
    agentStartListen.value = startListen
    agentOpen.value = true
    // The animation is launched rather than awaited, so showAgent returns at once while the reveal
    // springs from its current value to 1.
    scope.launch { agentReveal.animateTo(1f, agentSpringIn) }
}
