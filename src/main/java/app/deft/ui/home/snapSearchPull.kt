/*
 * Settles the search pull after a drag by forwarding every argument unchanged to snapPull and
 * suspending until it returns.
 */
package app.deft.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState

suspend fun snapSearchPull(
    pull: Animatable<Float, AnimationVector1D>,
    searchSnapPx: Float,
    activity: HomeActivity,
    openPx: Float,
    searchSpringIn: SpringSpec<Float>,
    searchSpringOut: SpringSpec<Float>,
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    searchShown: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // Named arguments keep same-typed values apart, such as the two springs, the two pixel floats
    // and the Boolean state holders, so reordering a parameter list cannot silently swap them.
    snapPull(
        pull = pull,
        searchSnapPx = searchSnapPx,
        activity = activity,
        openPx = openPx,
        searchSpringIn = searchSpringIn,
        searchSpringOut = searchSpringOut,
        searchOpen = searchOpen,
        imeWanted = imeWanted,
        searchShown = searchShown,
        query = query,
    )
}
