/*
 * Converts vertical nested-scroll deltas on the home pager into a shared pull offset for pull-down
 * search. Leftover downward scroll on page 0 grows pull in onPostScroll, and upward scroll shrinks
 * it in onPreScroll before the child list sees it. Each step snaps pull and reports only the
 * amount taken, so the rest still passes on. A fling with a positive pull is handed to snapPull.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Pull-touch search: on the home page (page 0), overscrolling down ([onPostScroll]) drives the
 * search panel via [pull]; scrolling back up ([onPreScroll]) retracts it and clears the search
 * pull once it reaches zero.  A fling ([onPreFling]) while pulled settles it through snapPull.
 */
internal class HomeNestedScrollConnection(
    private val pull: Animatable<Float, AnimationVector1D>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val searchGesturesReady: State<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val imeWanted: MutableState<Boolean>,
    private val searchShown: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val searchSnapPx: Float,
    private val activity: HomeActivity,
    private val pagerState: androidx.compose.foundation.pager.PagerState,
    private val openPx: Float,
    private val searchSpringIn: SpringSpec<Float>,
    private val searchSpringOut: SpringSpec<Float>,
) : NestedScrollConnection {

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Scroll handling is inert until search gestures are ready, and it stops while search is
        // open.
        if (!searchGesturesReady.value || searchOpen.value) return Offset.Zero
        if (available.y < 0f && pull.value > 0f) {
            // The amount taken is clamped at zero, so the rest goes to the list: with pull 30 and
            // available.y -50, next is 0, consumed is -30, and -20 remains.
            val next = (pull.value + available.y).coerceAtLeast(0f)
            val consumed = next - pull.value
            // An undispatched launch starts snapTo on the caller's thread right away instead of
            // waiting for a dispatch.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { pull.snapTo(next) }
            if (next == 0f) {
                clearSearchPull(searchOpen, imeWanted, searchShown, query)
            } else {
                armSearch(searchSnapPx, activity, searchShown, imeWanted, next)
            }
            return Offset(0f, consumed)
        }
        return Offset.Zero
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (!searchGesturesReady.value || searchOpen.value) return Offset.Zero
        if (available.y > 0f && pagerState.currentPage == 0) {
            // Allow a little overshoot past the fully open position.
            val next = (pull.value + available.y).coerceAtMost(openPx * 1.15f)
            // With openPx 200 the cap is 230, so pull 220 plus 40 gives next 230 and consumedY 10.
            val consumedY = next - pull.value
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                pull.snapTo(next)
            }
            armSearch(searchSnapPx, activity, searchShown, imeWanted, next)
            return Offset(0f, consumedY)
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Unlike the scroll callbacks, this guard does not check searchOpen, but it does require
        // page 0.
        if (!searchGesturesReady.value || pull.value <= 0f || pagerState.currentPage != 0) {
            return Velocity.Zero
        }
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
        // Returning the full velocity consumes the fling, so the child list does not fling as
        // well.
        return available
    }
}
