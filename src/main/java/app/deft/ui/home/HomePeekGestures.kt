/*
 * Runs inside a pointerInput block as a suspend call on PointerInputScope, and keeps detecting one
 * vertical drag after another until that block's coroutine is cancelled. Its handlers pass the
 * same arguments, in the same order, that [HomePeekDeltaRef] and [HomePeekFinishedRef] store, so
 * this function and both wrappers reach the same delta and settle logic. openPx arrives as a Float
 * fixed for the life of this block, while openPxRef is a State. The delta path can therefore read
 * the current open distance, but the settle path keeps the value this block started with.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * The up-peek gesture of the home screen's `pointerInput`. A drag start resets the peek, every vertical
 * delta goes to [onHomePeekDelta], and both lifting and cancelling settle through [onHomePeekFinished].
 */
internal suspend fun PointerInputScope.homePeekGestures(
    peekUpDelegate: MutableFloatState,
    pull: Animatable<Float, AnimationVector1D>,
    searchOpenRef: State<Boolean>,
    agentFlingRef: State<Float>,
    agentCommitRef: State<Float>,
    scope: CoroutineScope,
    peekUpVelocityDelegate: MutableFloatState,
    agentSpringIn: SpringSpec<Float>,
    agentFocusInputDelegate: MutableState<Boolean>,
    agentStartListenDelegate: MutableState<Boolean>,
    agentOpenDelegate: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    activity: HomeActivity,
    agentSpringOut: SpringSpec<Float>,
    searchSnapPx: Float,
    openPx: Float,
    searchSpringIn: SpringSpec<Float>,
    searchSpringOut: SpringSpec<Float>,
    searchOpenDelegate: MutableState<Boolean>,
    imeWantedDelegate: MutableState<Boolean>,
    searchShownDelegate: MutableState<Boolean>,
    queryDelegate: MutableState<String>,
    peekSampleAtDelegate: MutableLongState,
    gesturesReadyRef: State<Boolean>,
    agentSpanRef: State<Float>,
    openPxRef: State<Float>,
) {
    // onDragStart fires only after movement passes touch slop, so zeroing peekUp there gives each
    // gesture a fresh starting value. amount is the vertical change in pixels with y growing
    // downward, so an upward drag yields negative values. Consuming each change marks it as
    // handled, so other pointer handlers, such as an enclosing scroll, can tell the event was
    // already used. The end and cancel handlers make identical settle calls, so an interrupted
    // drag goes through the same code as a release.
    detectVerticalDragGestures(
        onDragStart = { peekUpDelegate.floatValue = 0f },
        onDragEnd = {
            onHomePeekFinished(
                pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, peekUpDelegate,
                peekUpVelocityDelegate, agentSpringIn, agentFocusInputDelegate,
                agentStartListenDelegate, agentOpenDelegate, agentReveal, activity,
                agentSpringOut, searchSnapPx, openPx, searchSpringIn, searchSpringOut,
                searchOpenDelegate, imeWantedDelegate, searchShownDelegate, queryDelegate,
                peekSampleAtDelegate,
            )
        },
        onDragCancel = {
            onHomePeekFinished(
                pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, peekUpDelegate,
                peekUpVelocityDelegate, agentSpringIn, agentFocusInputDelegate,
                agentStartListenDelegate, agentOpenDelegate, agentReveal, activity,
                agentSpringOut, searchSnapPx, openPx, searchSpringIn, searchSpringOut,
                searchOpenDelegate, imeWantedDelegate, searchShownDelegate, queryDelegate,
                peekSampleAtDelegate,
            )
        },
        onVerticalDrag = { change, amount ->
            change.consume()
            onHomePeekDelta(
                gesturesReadyRef, searchOpenRef, pull, agentReveal, agentSpanRef, openPxRef,
                scope, peekUpDelegate, peekUpVelocityDelegate, peekSampleAtDelegate,
                searchOpenDelegate, imeWantedDelegate, searchShownDelegate, queryDelegate,
                searchSnapPx, activity, amount,
            )
        },
    )
}
