/*
 * Bundles every input that [onHomePeekDelta] needs into one object, so a drag handler can pass a
 * single (Float) -> Unit. The state holders, scope, snap distance and activity are fixed at
 * construction, and each call supplies only the new delta.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** `(Float) -> Unit` that feeds a vertical drag delta to [onHomePeekDelta]. */
internal class HomePeekDeltaRef(
    private val gesturesReadyRef: State<Boolean>,
    private val searchOpenRef: State<Boolean>,
    private val pull: Animatable<Float, AnimationVector1D>,
    private val agentReveal: Animatable<Float, AnimationVector1D>,
    private val agentSpanRef: State<Float>,
    private val openPxRef: State<Float>,
    private val scope: CoroutineScope,
    private val peekUpDelegate: MutableFloatState,
    private val peekUpVelocityDelegate: MutableFloatState,
    private val peekSampleAtDelegate: MutableLongState,
    private val searchOpenDelegate: MutableState<Boolean>,
    private val imeWantedDelegate: MutableState<Boolean>,
    private val searchShownDelegate: MutableState<Boolean>,
    private val queryDelegate: MutableState<String>,
    private val searchSnapPx: Float,
    private val activity: HomeActivity,
) : (Float) -> Unit {
    /**
     * Called once per drag delta. The State and MutableState fields are holders, not snapshots, so
     * each call passes on whatever those holders carry at that moment. searchSnapPx stays as it
     * was at construction.
     */
    override fun invoke(amount: Float) {
        onHomePeekDelta(
            gesturesReadyRef, searchOpenRef, pull, agentReveal, agentSpanRef, openPxRef,
            scope, peekUpDelegate, peekUpVelocityDelegate, peekSampleAtDelegate,
            searchOpenDelegate, imeWantedDelegate, searchShownDelegate, queryDelegate,
            searchSnapPx, activity, amount,
        )
    }
}
