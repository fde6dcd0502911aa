/*
 * Bundles every input of [onHomePeekFinished] into a no-argument function object, so the end of an
 * up-peek drag can be settled by one call. The springs, pixel distances, scope and activity are
 * fixed at construction. The state holders are passed on as objects, so if the delta handler was
 * given the same holders, the settle step sees whatever the drag wrote into them.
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

/** `() -> Unit` that settles a finished up-peek drag through [onHomePeekFinished]. */
internal class HomePeekFinishedRef(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val searchOpenRef: State<Boolean>,
    private val agentFlingRef: State<Float>,
    private val agentCommitRef: State<Float>,
    private val scope: CoroutineScope,
    private val peekUpDelegate: MutableFloatState,
    private val peekUpVelocityDelegate: MutableFloatState,
    private val agentSpringIn: SpringSpec<Float>,
    private val agentFocusInputDelegate: MutableState<Boolean>,
    private val agentStartListenDelegate: MutableState<Boolean>,
    private val agentOpenDelegate: MutableState<Boolean>,
    private val agentReveal: Animatable<Float, AnimationVector1D>,
    private val activity: HomeActivity,
    private val agentSpringOut: SpringSpec<Float>,
    private val searchSnapPx: Float,
    private val openPx: Float,
    private val searchSpringIn: SpringSpec<Float>,
    private val searchSpringOut: SpringSpec<Float>,
    private val searchOpenDelegate: MutableState<Boolean>,
    private val imeWantedDelegate: MutableState<Boolean>,
    private val searchShownDelegate: MutableState<Boolean>,
    private val queryDelegate: MutableState<String>,
    private val peekSampleAtDelegate: MutableLongState,
) : () -> Unit {
    /**
     * openPx is a plain Float captured at construction. The delta handler instead takes openPxRef
     * as a State. A changed open distance therefore reaches this object only through a new
     * instance.
     */
    override fun invoke() {
        // The argument order must match the parameter list of [onHomePeekFinished]. Several
        // neighbouring arguments share a type (MutableState<Boolean>, SpringSpec<Float>, Float),
        // so swapping two of them would still compile.
        onHomePeekFinished(
            pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, peekUpDelegate,
            peekUpVelocityDelegate, agentSpringIn, agentFocusInputDelegate,
            agentStartListenDelegate, agentOpenDelegate, agentReveal, activity,
            agentSpringOut, searchSnapPx, openPx, searchSpringIn, searchSpringOut,
            searchOpenDelegate, imeWantedDelegate, searchShownDelegate, queryDelegate,
            peekSampleAtDelegate,
        )
    }
}
