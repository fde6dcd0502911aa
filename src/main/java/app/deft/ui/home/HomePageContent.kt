/*
 * Renders one page of the home pager. Index 0 gets the home canvas. Its drag, release and cancel
 * callbacks and its pointer-input block all forward the same shared animatables and mutable states
 * to helper functions defined elsewhere, so one gesture can drive both the pull and agentReveal
 * animations and the search and agent flags. Any other index gets the all-apps page. That page's
 * callbacks launch activities or show the agent. Callbacks are wrapped in remember, so
 * recompositions reuse the same lambda instances while their keys are unchanged.
 */
package app.deft.ui.home

import android.content.Intent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import app.deft.DeftApp
import app.deft.config.DeftConfig
import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import app.deft.ui.dashboard.DashboardActivity
import kotlinx.coroutines.CoroutineScope

/** Body of the home HorizontalPager. Page 0 is the home canvas with its pull/peek gestures,
 *  every other page is the all-apps list. The state it reads is captured as fields; [invoke]
 *  renders the page for the given pager index. */
internal class HomePageContent(
    private val cfg: DeftConfig,
    private val pull: Animatable<Float, AnimationVector1D>,
    private val searchOpenRef: State<Boolean>,
    private val agentFlingRef: State<Float>,
    private val agentCommitRef: State<Float>,
    private val scope: CoroutineScope,
    private val agentReveal: Animatable<Float, AnimationVector1D>,
    private val activity: HomeActivity,
    private val searchSnapPx: Float,
    private val openPx: Float,
    private val gesturesReadyRef: State<Boolean>,
    private val agentSpanRef: State<Float>,
    private val openPxRef: State<Float>,
    private val recents: List<Launchable>,
    private val repo: AppRepository,
    private val canvasRevision: State<Int>,
    private val searchGesturesReady: State<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val agentOpen: MutableState<Boolean>,
    private val canvasPaused: MutableState<Boolean>,
    private val canvasVisible: State<Boolean>,
    private val peekUp: MutableFloatState,
    private val peekUpVelocity: MutableFloatState,
    private val agentSpringIn: SpringSpec<Float>,
    private val agentFocusInput: MutableState<Boolean>,
    private val agentStartListen: MutableState<Boolean>,
    private val agentSpringOut: SpringSpec<Float>,
    private val searchSpringIn: SpringSpec<Float>,
    private val searchSpringOut: SpringSpec<Float>,
    private val imeWanted: MutableState<Boolean>,
    private val searchShown: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val peekSampleAt: MutableLongState,
    private val apps: State<List<WebAppEntity>>,
    private val nativeApps: State<List<NativeApp>>,
    private val hasApiKey: MutableState<Boolean>,
) {

    // Declared as a member extension on PagerScope, so a caller needs both this object and a
    // PagerScope in scope, for example inside the pager's page lambda within a with block on this
    // instance.
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // Only index 0 is treated as home. Index 1, and equally any other value including a
        // negative one, falls through to the all-apps page.
        if (page == 0) {
            val homeCanvas = DeftApp.instance.homeCanvas
            // Reading the value during composition subscribes this page to it, so bumping the
            // revision recomposes and hands HomeScreen the new number.
            val revision = canvasRevision.value
            val colors = cfg.colors
            val modifier = Modifier.fillMaxSize()
            // Canvas swipes only while neither search nor the agent is open.
            val searchGesturesEnabled =
                searchGesturesReady.value && !searchOpen.value && !agentOpen.value
            // Read here rather than inside HomeScreen, so changes to either flag recompose this
            // page and are passed down as plain booleans.
            val paused = canvasPaused.value
            val visible = canvasVisible.value
            // The gesture block is passed with a constant Unit key. Only the remembered lambda
            // below varies, and it is rebuilt just when one of its listed keys changes.
            val gestureModifier = Modifier
                .pointerInput(
                    Unit,
                    remember(
                        pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, agentReveal,
                        activity, searchSnapPx, openPx, gesturesReadyRef, agentSpanRef, openPxRef,
                    ) {
                        // The explicit type makes the lambda a suspending receiver on
                        // PointerInputScope, matching what pointerInput expects. homePeekGestures
                        // can therefore run the gesture loop there.
                        val block: suspend PointerInputScope.() -> Unit = {
                            homePeekGestures(
                                peekUp, pull, searchOpenRef, agentFlingRef, agentCommitRef, scope,
                                peekUpVelocity, agentSpringIn, agentFocusInput, agentStartListen,
                                agentOpen, agentReveal, activity, agentSpringOut, searchSnapPx, openPx,
                                searchSpringIn, searchSpringOut, searchOpen, imeWanted, searchShown,
                                query, peekSampleAt, gesturesReadyRef, agentSpanRef, openPxRef,
                            )
                        }
                        block
                    },
                )
            // Remembered against activity, scope and repo, so HomeScreen receives the same launch
            // handler across recompositions unless one of these three changes.
            val onLaunch = remember(activity, scope, repo) {
                HomeLaunchRef(activity, scope, repo)
            }
            // Opens the agent with its input focused. The listening variant below passes
            // startListen instead. Kotlin requires the omitted flag to have a default in
            // showAgent.
            val onOpenAgent = remember(scope, agentReveal) {
                {
                    showAgent(agentSpringIn, agentFocusInput, agentStartListen, agentOpen,
                              scope, agentReveal, focusInput = true)
                }
            }
            val onOpenAgentListening = remember(scope, agentReveal) {
                {
                    showAgent(agentSpringIn, agentFocusInput, agentStartListen, agentOpen,
                              scope, agentReveal, startListen = true)
                }
            }
            // Each drag delta from HomeScreen is passed to onHomePeekDelta together with the
            // shared peek, search and agent state. That function does the per-step work; this
            // lambda only supplies the state.
            val onPeekDrag = remember(
                gesturesReadyRef, searchOpenRef, pull, agentReveal, agentSpanRef, scope,
                openPxRef, searchSnapPx, activity,
            ) {
                { delta: Float ->
                    onHomePeekDelta(
                        gesturesReadyRef, searchOpenRef, pull, agentReveal, agentSpanRef, openPxRef,
                        scope, peekUp, peekUpVelocity, peekSampleAt, searchOpen, imeWanted,
                        searchShown, query, searchSnapPx, activity, delta,
                    )
                }
            }
            // The release handler settles the peek through onHomePeekFinished.
            val onPeekRelease = remember(
                pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, agentReveal,
                activity, searchSnapPx, openPx,
            ) {
                {
                    onHomePeekFinished(
                        pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, peekUp,
                        peekUpVelocity, agentSpringIn, agentFocusInput, agentStartListen, agentOpen,
                        agentReveal, activity, agentSpringOut, searchSnapPx, openPx, searchSpringIn,
                        searchSpringOut, searchOpen, imeWanted, searchShown, query, peekSampleAt,
                    )
                }
            }
            // The cancel handler builds the same call with identical arguments as release, so an
            // interrupted drag settles exactly as if the finger had lifted.
            val onPeekCancel = remember(
                pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, agentReveal,
                activity, searchSnapPx, openPx,
            ) {
                {
                    onHomePeekFinished(
                        pull, searchOpenRef, agentFlingRef, agentCommitRef, scope, peekUp,
                        peekUpVelocity, agentSpringIn, agentFocusInput, agentStartListen, agentOpen,
                        agentReveal, activity, agentSpringOut, searchSnapPx, openPx, searchSpringIn,
                        searchSpringOut, searchOpen, imeWanted, searchShown, query, peekSampleAt,
                    )
                }
            }
            HomeScreen(
                recents, onLaunch, onOpenAgent, onOpenAgentListening, homeCanvas, revision, colors,
                gestureModifier, modifier, searchGesturesEnabled, paused, visible,
                onPeekDrag, onPeekRelease, onPeekCancel,
            )
        } else {
        // Taken from the current MaterialTheme, so this page follows the active color scheme
        // rather than cfg.colors used on page 0.
        val bg = MaterialTheme.colorScheme.background
        Box(
            Modifier
                .fillMaxSize()
                .background(bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Workspace apps are listed only when pinned.
            val webApps = apps.value.filter { it.workspaceSlug == null || it.pinned }
            // Example for the filter above: an entry with a null workspaceSlug is kept whether
            // pinned or not, while one with a non-null slug and pinned false is dropped. The list
            // is re-filtered on every recomposition of this Box.
            val installedApps = nativeApps.value
            // Separate remember call from the one on page 0. Each branch holds its own
            // HomeLaunchRef, built from the same three values.
            val onLaunch = remember(activity, scope, repo) {
                HomeLaunchRef(activity, scope, repo)
            }
            // An implicit action intent opens the device's system settings screen rather than an
            // in-app screen.
            val onOpenSettings = remember(activity) {
                { activity.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) }
            }
            // Explicit intents built from the activity context start this app's own
            // DashboardActivity, and MyAppsActivity below.
            val onOpenDashboard = remember(activity) {
                { activity.startActivity(Intent(activity, DashboardActivity::class.java)) }
            }
            val onOpenMyApps = remember(activity) {
                { activity.startActivity(Intent(activity, MyAppsActivity::class.java)) }
            }
            // Neither focusInput nor startListen is passed here, so the agent opens with
            // showAgent's defaults for both.
            val onShowAgent = remember(scope, agentReveal) {
                {
                    showAgent(agentSpringIn, agentFocusInput, agentStartListen, agentOpen,
                              scope, agentReveal)
                }
            }
            // hasApiKey is read at this call, so a change to it recomposes the all-apps page with
            // the new flag.
            AllAppsPage(webApps, installedApps, onLaunch, onOpenDashboard, onOpenSettings,
                onShowAgent, hasApiKey.value, onOpenMyApps)
        }
        }
    }
}
