/*
 * Turns onHomePeekFinished into a zero-argument callback: as a () -> Unit, the object can be
 * stored or passed wherever a plain function is expected. Invoking it forwards twenty-three
 * captured values, which mix read-only State references, mutable search and agent state, two
 * animatables, four spring specs, two pixel offsets, the activity and a coroutine scope.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class HomePeekFinishedAction(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val searchOpenRef: State<Boolean>,
    private val agentFlingRef: State<Float>,
    private val agentCommitRef: State<Float>,
    private val scope: CoroutineScope,
    private val peekUp: MutableFloatState,
    private val peekUpVelocity: MutableFloatState,
    private val agentSpringIn: SpringSpec<Float>,
    private val agentFocusInput: MutableState<Boolean>,
    private val agentStartListen: MutableState<Boolean>,
    private val agentOpen: MutableState<Boolean>,
    private val agentReveal: Animatable<Float, AnimationVector1D>,
    private val activity: HomeActivity,
    private val agentSpringOut: SpringSpec<Float>,
    private val searchSnapPx: Float,
    private val openPx: Float,
    private val searchSpringIn: SpringSpec<Float>,
    private val searchSpringOut: SpringSpec<Float>,
    private val searchOpen: MutableState<Boolean>,
    private val imeWanted: MutableState<Boolean>,
    private val searchShown: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val peekSampleAt: MutableLongState,
) : () -> Unit {
    /**
     * invoke is not suspend and launches nothing itself; the scope is only handed to
     * onHomePeekFinished along with everything else.
     */
    override fun invoke() {
        onHomePeekFinished(
            pull,
            searchOpenRef,
            agentFlingRef,
            agentCommitRef,
            scope,
            peekUp,
            peekUpVelocity,
            agentSpringIn,
            agentFocusInput,
            agentStartListen,
            agentOpen,
            agentReveal,
            activity,
            agentSpringOut,
            searchSnapPx,
            openPx,
            searchSpringIn,
            searchSpringOut,
            searchOpen,
            imeWanted,
            searchShown,
            query,
            peekSampleAt,
        )
    }
}
