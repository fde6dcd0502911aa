package app.deft.ui.home

import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.deft.DeftApp
import app.deft.agent.AgentKeyStore
import app.deft.config.ColorTokens
import app.deft.config.ConfigStore
import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import app.deft.ui.agent.AgentPanel
import app.deft.ui.dashboard.DashboardActivity
import app.deft.ui.host.WebViewHostActivity
import app.deft.ui.theme.LocalDeftConfig
import app.deft.widgets.WidgetStore
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The home UI that HomeActivity composes: a two-page pager (page 0 the home canvas with its widget
 * row, recents dock and ask bar; page 1 the all-apps list), the pull-down search overlay and the
 * swipe-up agent panel, and the gesture helpers that HomePageContent, the peek handlers and
 * HomeNestedScrollConnection share.
 */

/** The colour tokens of the active theme, for pieces drawn outside Material (widget cards). */
val LocalTheme = staticCompositionLocalOf { ConfigStore.defaults().colors }

@Composable
internal fun HomeHost(
    activity: HomeActivity,
    repo: AppRepository,
    agentSpringIn: SpringSpec<Float>,
    agentFocusInput: MutableState<Boolean>,
    agentStartListen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    agentReveal: Animatable<Float, AnimationVector1D>,
) {
    val cfg = LocalDeftConfig.current
    val density = LocalDensity.current
    val pagerState = rememberPagerState { 2 }
    val pull = remember { Animatable(0f) }
    val searchOpen = remember { mutableStateOf(false) }
    val imeWanted = remember { mutableStateOf(false) }
    val searchShown = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val peekUp = remember { mutableFloatStateOf(0f) }
    val peekUpVelocity = remember { mutableFloatStateOf(0f) }
    val peekSampleAt = remember { mutableLongStateOf(0L) }
    val canvasPaused = remember { mutableStateOf(false) }
    val agentSpringOut = remember { spring<Float>(stiffness = Spring.StiffnessMediumLow) }
    val searchSpringIn = remember { spring<Float>(dampingRatio = 0.85f, stiffness = Spring.StiffnessMedium) }
    val searchSpringOut = remember { spring<Float>(stiffness = Spring.StiffnessMedium) }
    val openPx = with(density) { SEARCH_OPEN.toPx() }
    val searchSnapPx = openPx * 0.5f
    val openPxRef = rememberUpdatedState(openPx)
    val agentSpanRef = rememberUpdatedState(with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() })
    val agentFlingRef = rememberUpdatedState(with(density) { AGENT_FLING.toPx() })
    val agentCommitRef = rememberUpdatedState(AGENT_COMMIT)
    val gesturesReady = activity.gesturesReady.collectAsState()
    val searchGesturesReady = remember { derivedStateOf { gesturesReady.value && !agentOpen.value } }
    val canvasVisible = remember {
        derivedStateOf { pagerState.currentPage == 0 && !searchOpen.value && !agentOpen.value }
    }
    val canvasRevision = DeftApp.instance.homeCanvas.revision.collectAsState()
    val apps = remember(repo) { repo.observeApps() }.collectAsState(initial = emptyList())
    val nativeApps = NativeDrawer.apps.collectAsState()
    val hasApiKey = remember { mutableStateOf(AgentKeyStore.hasKey(activity)) }
    val recents by remember(repo) { repo.observeRecentLaunches() }.collectAsState(initial = emptyList())
    val recentItems = remember(recents, apps.value, nativeApps.value) {
        recents.mapNotNull { r ->
            if (r.kind == "web") apps.value.firstOrNull { it.id == r.webAppId }?.let { Launchable.Web(it) }
            else nativeApps.value.firstOrNull { it.packageName == r.packageName && it.activityName == r.activityName }
                ?.let { Launchable.Native(it) }
        }
    }

    // A HOME press: back to page 0 with search closed; the agent comes back when a reopen is
    // pending (the Agent page was open) and closes otherwise.
    val reset = activity.homeReset.collectAsState()
    LaunchedEffect(reset.value) {
        reconcileSearchAndAgent(
            pagerState, activity, reset, pull, searchSpringOut, searchOpen, imeWanted, query, searchShown,
            agentSpringIn, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal, agentSpringOut,
        )
    }
    LaunchedEffect(agentOpen.value) { hasApiKey.value = AgentKeyStore.hasKey(activity) }
    LaunchedEffect(searchOpen.value, agentOpen.value) { canvasPaused.value = searchOpen.value || agentOpen.value }

    val content = HomePageContent(
        cfg, pull, searchOpen, agentFlingRef, agentCommitRef, scope, agentReveal, activity, searchSnapPx,
        openPx, gesturesReady, agentSpanRef, openPxRef, recentItems, repo, canvasRevision,
        searchGesturesReady, searchOpen, agentOpen, canvasPaused, canvasVisible, peekUp, peekUpVelocity,
        agentSpringIn, agentFocusInput, agentStartListen, agentSpringOut, searchSpringIn, searchSpringOut,
        imeWanted, searchShown, query, peekSampleAt, apps, nativeApps, hasApiKey,
    )
    val connection = remember(pagerState) {
        HomeNestedScrollConnection(
            pull, scope, searchGesturesReady, searchOpen, imeWanted, searchShown, query, searchSnapPx,
            activity, pagerState, openPx, searchSpringIn, searchSpringOut,
        )
    }
    val onOpen = remember(activity, scope, repo) { HomeLaunchRef(activity, scope, repo) }

    CompositionLocalProvider(LocalTheme provides cfg.colors) {
    Box(Modifier.fillMaxSize().nestedScroll(connection)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !searchOpen.value && !agentOpen.value,
        ) { page -> with(content) { invoke(page) } }

        if (searchShown.value || searchOpen.value) {
            val results = remember(query.value, apps.value, nativeApps.value) {
                filterLaunchables(
                    query.value,
                    apps.value.filter { it.workspaceSlug == null || it.pinned }.map { Launchable.Web(it) },
                    nativeApps.value.map { Launchable.Native(it) },
                )
            }
            AppSearchOverlay(
                progress = { (pull.value / openPx).coerceIn(0f, 1f) },
                query = query.value,
                onQueryChange = { query.value = it },
                results = results,
                imeWanted = imeWanted.value,
                interactive = searchOpen.value,
                onOpen = { item ->
                    onOpen(item)
                    scope.launch { closeSearch(pull, searchSpringOut, searchOpen, imeWanted, query, searchShown) }
                },
                onDismiss = {
                    scope.launch { closeSearch(pull, searchSpringOut, searchOpen, imeWanted, query, searchShown) }
                },
                onPullDelta = { dy ->
                    scope.launch { pull.snapTo((pull.value + dy).coerceIn(0f, openPx * 1.15f)) }
                },
                onPullEnd = {
                    scope.launch {
                        snapPull(pull, searchSnapPx, activity, openPx, searchSpringIn, searchSpringOut,
                            searchOpen, imeWanted, searchShown, query)
                    }
                },
            )
        }

        if (agentOpen.value || agentReveal.value > 0f) {
            AgentPanel(
                open = agentOpen.value,
                focusInput = agentFocusInput.value,
                hasApiKey = hasApiKey.value,
                onClose = {
                    hideAgent(activity, agentSpringOut, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal)
                },
                onOpenSettings = {
                    activity.startActivity(DashboardActivity.intent(activity, DashboardActivity.TAB_CONFIG_KEY))
                },
                onFocusHandled = { agentFocusInput.value = it },
                reveal = agentReveal.value,
                startListen = agentStartListen.value,
                onListenHandled = { agentStartListen.value = it },
            )
        }
    }
    }
}

/** Opens the search overlay once the pull passes [searchSnapPx], otherwise springs it shut. */
internal suspend fun snapPull(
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
    if (pull.value >= searchSnapPx) {
        searchShown.value = true
        searchOpen.value = true
        imeWanted.value = true
        pull.animateTo(openPx, searchSpringIn)
    } else {
        closeSearch(pull, searchSpringOut, searchOpen, imeWanted, query, searchShown)
    }
}

/** Closes search: the keyboard goes, the pull springs back, then the query and overlay clear. */
internal suspend fun closeSearch(
    pull: Animatable<Float, AnimationVector1D>,
    searchSpringOut: SpringSpec<Float>,
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    query: MutableState<String>,
    searchShown: MutableState<Boolean>,
) {
    searchOpen.value = false
    imeWanted.value = false
    pull.animateTo(0f, searchSpringOut)
    query.value = ""
    searchShown.value = false
}

/** A pull in progress: the overlay shows, and a tick marks crossing the snap point. */
internal fun armSearch(
    searchSnapPx: Float,
    activity: HomeActivity,
    searchShown: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    next: Float,
) {
    searchShown.value = next > 0f
    val armed = next >= searchSnapPx
    if (armed != imeWanted.value) {
        imeWanted.value = armed
        if (armed) activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

/** A pull retracted to zero: nothing of search is left. */
internal fun clearSearchPull(
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    searchShown: MutableState<Boolean>,
    query: MutableState<String>,
) {
    searchOpen.value = false
    imeWanted.value = false
    searchShown.value = false
    query.value = ""
}

/** Closes the Agent page and springs its reveal out. */
internal fun hideAgent(
    activity: HomeActivity,
    agentSpringOut: SpringSpec<Float>,
    agentFocusInput: MutableState<Boolean>,
    agentStartListen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    agentReveal: Animatable<Float, AnimationVector1D>,
) {
    agentFocusInput.value = false
    agentStartListen.value = false
    agentOpen.value = false
    activity.currentFocus?.clearFocus()
    scope.launch { agentReveal.animateTo(0f, agentSpringOut) }
}

/**
 * One vertical step of a home drag. Upward steps (negative [amount]) peek the agent panel in,
 * downward ones pull the search overlay down; a drag keeps the direction it started with.
 */
internal fun onHomePeekDelta(
    gesturesReadyRef: State<Boolean>,
    searchOpenRef: State<Boolean>,
    pull: Animatable<Float, AnimationVector1D>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpanRef: State<Float>,
    openPxRef: State<Float>,
    scope: CoroutineScope,
    peekUp: MutableFloatState,
    peekUpVelocity: MutableFloatState,
    peekSampleAt: MutableLongState,
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    searchShown: MutableState<Boolean>,
    query: MutableState<String>,
    searchSnapPx: Float,
    activity: HomeActivity,
    amount: Float,
) {
    if (!gesturesReadyRef.value || searchOpenRef.value) return
    if (peekUp.floatValue > 0f || (amount < 0f && pull.value <= 0f)) {
        val now = SystemClock.uptimeMillis()
        val dt = (now - peekSampleAt.longValue).coerceAtLeast(1L)
        // Pixels per second, positive upward.
        peekUpVelocity.floatValue = -amount * 1000f / dt
        peekSampleAt.longValue = now
        peekUp.floatValue = (peekUp.floatValue - amount).coerceAtLeast(0f)
        val reveal = (peekUp.floatValue / agentSpanRef.value.coerceAtLeast(1f)).coerceIn(0f, 1f)
        scope.launch { agentReveal.snapTo(reveal) }
    } else {
        val next = (pull.value + amount).coerceIn(0f, openPxRef.value * 1.15f)
        scope.launch { pull.snapTo(next) }
        if (next == 0f) clearSearchPull(searchOpen, imeWanted, searchShown, query)
        else armSearch(searchSnapPx, activity, searchShown, imeWanted, next)
    }
}

/**
 * The end of a home drag. A peek opens the agent when it was flung up fast enough or revealed past
 * the commit fraction, and springs back otherwise; a pull settles through [snapPull].
 */
internal fun onHomePeekFinished(
    pull: Animatable<Float, AnimationVector1D>,
    searchOpenRef: State<Boolean>,
    agentFlingRef: State<Float>,
    agentCommitRef: State<Float>,
    scope: CoroutineScope,
    peekUp: MutableFloatState,
    peekUpVelocity: MutableFloatState,
    agentSpringIn: SpringSpec<Float>,
    agentFocusInput: MutableState<Boolean>,
    agentStartListen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    activity: HomeActivity,
    agentSpringOut: SpringSpec<Float>,
    searchSnapPx: Float,
    openPx: Float,
    searchSpringIn: SpringSpec<Float>,
    searchSpringOut: SpringSpec<Float>,
    searchOpen: MutableState<Boolean>,
    imeWanted: MutableState<Boolean>,
    searchShown: MutableState<Boolean>,
    query: MutableState<String>,
    peekSampleAt: MutableLongState,
) {
    if (peekUp.floatValue > 0f) {
        val open = peekUpVelocity.floatValue > agentFlingRef.value || agentReveal.value > agentCommitRef.value
        peekUp.floatValue = 0f
        peekUpVelocity.floatValue = 0f
        peekSampleAt.longValue = 0L
        if (open) showAgent(agentSpringIn, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal)
        else hideAgent(activity, agentSpringOut, agentFocusInput, agentStartListen, agentOpen, scope, agentReveal)
    } else if (!searchOpenRef.value && pull.value > 0f) {
        scope.launch {
            snapPull(pull, searchSnapPx, activity, openPx, searchSpringIn, searchSpringOut,
                searchOpen, imeWanted, searchShown, query)
        }
    }
}

/** Opens [launchable]: a native app through its launcher activity, a web app in its host. */
internal fun open(activity: HomeActivity, scope: CoroutineScope, repo: AppRepository, launchable: Launchable) {
    when (launchable) {
        is Launchable.Native -> {
            val app = launchable.app
            activity.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(ComponentName(app.packageName, app.activityName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
            )
            scope.launch { repo.recordNativeLaunch(app.packageName, app.activityName, app.label) }
        }
        is Launchable.Web -> scope.launch { openLaunchable(launchable, activity, repo) }
    }
}

/**
 * The tap target of an app icon: a tap opens it, a long press lists a web app's manifest shortcuts.
 * The first part goes on the item's modifier, the second is composed inside the item (the menu).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun rememberShortcutClick(
    item: Launchable?,
    onOpen: () -> Unit,
): Pair<Modifier, @Composable () -> Unit> {
    val context = LocalContext.current
    val expanded = remember { mutableStateOf(false) }
    val web = (item as? Launchable.Web)?.app
    val shortcuts = remember(web) { web?.let { AppShortcuts.load(context, it) }.orEmpty() }
    val modifier = Modifier.combinedClickable(
        onClick = onOpen,
        onLongClick = if (shortcuts.isNotEmpty()) ({ expanded.value = true }) else null,
    )
    val menu: @Composable () -> Unit = {
        if (web != null) {
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                for (shortcut in shortcuts) {
                    DropdownMenuItem(
                        text = { Text(shortcut.name) },
                        onClick = {
                            expanded.value = false
                            context.startActivity(
                                WebViewHostActivity.intent(context, web.id, AppShortcuts.absoluteUrl(web.origin, shortcut.url)),
                            )
                        },
                    )
                }
            }
        }
    }
    return modifier to menu
}

/** One row of the search results. */
@Composable
internal fun AppSearchResult(results: List<Launchable>, index: Int, onOpen: (Launchable) -> Unit) {
    val item = results[index]
    AppListRow(item) { onOpen(item) }
}

/** Empty space after the results: a tap there dismisses search. */
@Composable
internal fun AppSearchDismissSpace(onDismiss: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    )
}

/**
 * One gesture on the empty part of the search overlay: a tap dismisses it, a vertical drag past
 * [touchSlop] moves the pull (every step to [onPullDelta]) and settles it with [onPullEnd].
 */
internal suspend fun AwaitPointerEventScope.awaitSearchEmptyGesture(
    touchSlop: Float,
    onDismiss: () -> Unit,
    onPullDelta: (Float) -> Unit,
    onPullEnd: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var total = 0f
    var dragging = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val dy = change.positionChange().y
        total += dy
        if (!dragging && abs(total) > touchSlop) dragging = true
        if (dragging) {
            change.consume()
            onPullDelta(dy)
        }
    }
    if (dragging) onPullEnd() else onDismiss()
}

/** Page 1: every web app and native app, with the ways out to the dashboard, settings and agent. */
@Composable
internal fun AllAppsPage(
    webApps: List<WebAppEntity>,
    installedApps: List<NativeApp>,
    onLaunch: (Launchable) -> Unit,
    onOpenDashboard: () -> Unit,
    onOpenSettings: () -> Unit,
    onShowAgent: () -> Unit,
    hasApiKey: Boolean,
    onOpenMyApps: () -> Unit,
) {
    val items = remember(webApps, installedApps) {
        webApps.map { Launchable.Web(it) } + installedApps.map { Launchable.Native(it) }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            TextButton(onClick = onOpenDashboard) { Text("Dashboard") }
            TextButton(onClick = onOpenMyApps) { Text("My apps") }
            TextButton(onClick = onOpenSettings) { Text("Settings") }
            // The agent needs a model key; without one the dashboard's config tab is where to add it.
            if (hasApiKey) TextButton(onClick = onShowAgent) { Text("Agent") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(items, key = { it.key }) { item -> AppListRow(item) { onLaunch(item) } }
        }
    }
}

/** A widget card of the widget row: glyph, title and subtitle on the card's palette. */
@Composable
internal fun WidgetCardView(
    webAppId: String,
    title: String,
    subtitle: String,
    glyph: String,
    colors: Pair<Color, Color>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val (background, foreground) = colors
    Row(
        modifier
            .background(background, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Text(glyph, color = foreground, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 10.dp))
        Column {
            Text(title, color = foreground, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = foreground.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

private val SEARCH_OPEN = 200.dp
private val AGENT_FLING = 900.dp
/** Reveal fraction past which a released peek opens the agent. */
private const val AGENT_COMMIT = 0.35f

/** The second line of a widget card: its value when it has one, else its text. */
internal val WidgetStore.Card.subtitle: String get() = value ?: text

/** The badge of a widget card: the first letter of its app's name. */
internal val WidgetStore.Card.glyph: String get() = appName.take(1).uppercase()

/** The colours a widget card is drawn in. */
internal val WidgetStore.Card.palette: WidgetPalette get() = WidgetPalette

/** Widget cards are drawn on the theme's surface, in its foreground colour. */
internal object WidgetPalette {
    fun colors(tokens: ColorTokens): Pair<Color, Color> = tokens.surface to tokens.foreground
}
