/*
 * Shows the home page in a WebView hosted inside Compose, serves that page only local widget
 * content, and drives it from the lifecycle and from visibility. Compose state (the loaded
 * revision, the generation, the broken flag and the current view) works alongside plain array
 * cells that hold the bridge router, the file-stamp baseline and the last tokens; effects and
 * WebView callbacks read those cells without causing recomposition. The factory builds the WebView
 * and its router, update themes the view and loads the current revision, and release tears both
 * down. A render-process death either rebuilds the view by bumping the generation key or marks the
 * canvas broken until the next resume. Touches land on an overlay that turns vertical drags into
 * peek callbacks and replays taps into the page.
 */
package app.deft.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.deft.DeftApp
import app.deft.bridge.GrantedPrefixes
import app.deft.config.ColorTokens
import app.deft.data.InstalledWebApp
import app.deft.ui.host.WebViewHostActivity
import app.deft.ui.theme.applyDeftTheme
import app.deft.ui.workspace.WorkspaceLaunchActivity
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.MyAppDebugLog
import app.deft.webview.WebViewFindings
import app.deft.webview.WebViewHostRuntime
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlin.math.abs

/**
 * Window, in elapsed-realtime milliseconds from the WebView's creation, inside which a
 * render-process death marks the canvas broken instead of rebuilding it.
 */
private const val CRASH_LOOP_MS = 5_000L
/**
 * Each of the two parts runs in its own try, so a failure in one does not stop the other. The
 * first part pauses only running animations with infinite iterations and records them in
 * window.__deftRested. The list is reused when it already exists, so repeated rests add to it. The
 * second part posts the rest messages to every iframe inside deft-widget or fl-widget elements.
 */
private const val REST_ANIMATIONS_JS =
    "(function(){try{var l=window.__deftRested=window.__deftRested||[];" +
        "document.getAnimations().forEach(function(a){var t=a.effect&&a.effect.getComputedTiming&&" +
        "a.effect.getComputedTiming();if(a.playState==='running'&&t&&t.iterations===Infinity){" +
        "a.pause();l.push(a);}});}catch(e){}" +
        "try{document.querySelectorAll('deft-widget iframe,fl-widget iframe').forEach(" +
        "function(f){f.contentWindow.postMessage('deft:rest','*');" +
        "f.contentWindow.postMessage('fl:rest','*');});}catch(e){}})();"
/**
 * Clears window.__deftRested before replaying it, so each rested animation is resumed at most
 * once. An animation is replayed only if it is still paused, so one that was cancelled or finished
 * in the meantime is left alone. The iframes get the matching resume messages.
 */
private const val RESUME_ANIMATIONS_JS =
    "(function(){try{var l=window.__deftRested;window.__deftRested=null;" +
        "if(l)l.forEach(function(a){if(a.playState==='paused')a.play();});}catch(e){}" +
        "try{document.querySelectorAll('deft-widget iframe,fl-widget iframe').forEach(" +
        "function(f){f.contentWindow.postMessage('deft:resume','*');" +
        "f.contentWindow.postMessage('fl:resume','*');});}catch(e){}})();"
/**
 * How long animations may run after a wake or reload before they are rested again.
 */
private const val REST_AFTER_MS = 6_000L
/**
 * Minimum gap between two wake pings from presses.
 */
private const val WAKE_THROTTLE_MS = 1_500L

/**
 * The launcher-home canvas: hosts the home web document in a locked-down WebView and turns
 * pull-down gestures on the canvas into shade peeks.
 */
@OptIn(FlowPreview::class)
@Composable
fun HomeCanvas(
    store: HomeCanvasStore,
    revision: Int,
    tokens: ColorTokens,
    modifier: Modifier = Modifier,
    peekEnabled: Boolean = true,
    paused: Boolean = false,
    /** Home is the active destination right now. */
    visible: Boolean = true,
    onPeekDelta: (Float) -> Unit = {},
    onPeekEnd: () -> Unit = {},
    onPeekCancel: () -> Unit = {},
) {
    // -1 means nothing has been loaded yet. It also forces update to reload after a rebuild,
    // because no revision equals -1.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val loadedRev = remember { mutableIntStateOf(-1) }
    val viewRef = remember { mutableStateOf<WebView?>(null) }
    // One server per store; it serves widget files to the page and reports their apps, stamps and
    // setup targets.
    val widgetServer = remember(store) { CanvasWidgetServer(store) }
    // the placed widgets; a change restarts the data effect below
    val placedApps by store.placedWidgets.collectAsState()
    // the bridge router of the current WebView, replaced whenever the factory builds a new one
    val routerHolder = remember(store) { arrayOfNulls<WidgetBridgeRouter>(1) }
    // the router attached to each live WebView, so a release only detaches its own router
    val routerOf = remember(store) { java.util.WeakHashMap<WebView, WidgetBridgeRouter>() }
    // last seen widget file stamps, shared by the data effect and the visibility gate
    val stampHolder = remember(store) { arrayOfNulls<Map<String, Long>>(1) }
    // Restarts whenever the view changes, so a freshly built WebView's router gets the widget apps
    // again. It stops early and does nothing while viewRef is null.
    LaunchedEffect(store, placedApps, viewRef.value) {
        if (placedApps.isEmpty()) {
            // With no placed widgets, the router is emptied and the baseline is dropped, so the
            // next non-empty run starts from a fresh baseline instead of comparing against stale
            // stamps.
            routerHolder[0]?.setApps(emptyList())
            stampHolder[0] = null
            return@LaunchedEffect
        }
        // hand the router the widget apps before following app changes
        routerHolder[0]?.let { router ->
            runCatching { router.setApps(widgetServer.widgetApps()) }
        }
        // combine emits once both flows have produced a value, and again on each later change of
        // either one.
        DeftApp.instance.let { app ->
            combine(app.repository.observeApps(), app.myApps.previewRevision) { apps, rev -> apps to rev }
        }
            .debounce(500L)
            .collect {
                // The first emission only records a baseline; there is nothing to compare against
                // yet. If the scan fails, the baseline stays null and the next emission tries
                // again.
                if (stampHolder[0] == null) {
                    stampHolder[0] = runCatching { widgetServer.fileStamps() }.getOrNull()
                    return@collect
                }
                // Later emissions compare the new stamps with the baseline and reload only the
                // frames that differ.
                reloadChangedWidgets(stampHolder, widgetServer, viewRef)
            }
    }
    // last tokens pushed to the page, so widget frames are only re-themed on a change
    val themedHolder = remember(store) { arrayOfNulls<ColorTokens>(1) }
    // the tokens of the latest composition, which the page client themes each load with
    val tokensState = rememberUpdatedState(tokens)

    val peekEnabledState = rememberUpdatedState(peekEnabled)
    // Its result is not used.
    rememberUpdatedState(paused)
    val onPeekDeltaState = rememberUpdatedState(onPeekDelta)
    val onPeekEndState = rememberUpdatedState(onPeekEnd)
    val onPeekCancelState = rememberUpdatedState(onPeekCancel)

    // crash guard: a render process dying within CRASH_LOOP_MS of the WebView's creation is
    // treated as a crash loop, and the canvas stays dark instead of rebuilding.
    val generation = remember { mutableIntStateOf(0) }
    // Elapsed-realtime time at which the factory last built a WebView; the crash-loop check
    // measures against it.
    val bornAt = remember { mutableLongStateOf(0L) }
    // While true, the AndroidView is left out of composition entirely, so no WebView exists.
    val broken = remember { mutableStateOf(false) }

    // whether the host lifecycle is resumed
    val resumed = remember {
        // Seeded from the current state so a canvas composed while already resumed counts as
        // resumed at once, without waiting for an event.
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Keyed on the lifecycle, so the observer moves to a new lifecycle and the old one is removed
    // on dispose.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    resumed.value = true
                    // a broken canvas is rebuilt when home resumes
                    if (broken.value) {
                        // Bumping the generation changes the key around AndroidView, which
                        // releases any old view and runs the factory again. loadedRev = -1 makes
                        // update load the page into the new view.
                        broken.value = false
                        loadedRev.intValue = -1
                        generation.intValue += 1
                    }
                }
                Lifecycle.Event.ON_PAUSE -> resumed.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // All three must hold. For example, resumed and visible but paused gives false, and the gate
    // below hides and rests the page.
    val running = resumed.value && visible && !paused

    // visibility gate: shows and wakes the canvas while running, hides and rests it otherwise
    LaunchedEffect(running, paused, viewRef.value) {
        // There is no view while broken, after a render-process death, or before the first update.
        val w = viewRef.value ?: return@LaunchedEffect
        // Tells the router whether the canvas is shown.
        routerHolder[0]?.visible = running
        if (running) {
            w.visibility = View.VISIBLE
            // Passes the same WebView as both owner and view.
            WebViewHostRuntime.ownerResumed(w, w)
            // Re-reads permission grants each time the canvas starts running.
            routerHolder[0]?.refreshGrants()
            // a stale widget signature triggers a full refresh; otherwise the page is nudged and
            // only changed widget frames reload. A failed check counts as not stale.
            if (store.placedWidgets.value.isNotEmpty()) {
                // A throwing check yields false, so an error falls back to the cheaper per-frame
                // reload path.
                val stale = runCatching { widgetServer.staleSignature() }.getOrDefault(false)
                if (stale) {
                    // Reloads the store and takes a new baseline, without comparing stamps.
                    refreshCanvas(store, stampHolder, widgetServer)
                } else {
                    // Fires both the deft:widgets and fl:widgets events so the page can react to
                    // widget changes without a reload.
                    w.evaluateJavascript(
                        "try{window.dispatchEvent(new Event('deft:widgets'));window.dispatchEvent(new Event('fl:widgets'))}catch(e){}",
                        null,
                    )
                    reloadChangedWidgets(stampHolder, widgetServer, viewRef)
                }
            }
        } else {
            // INVISIBLE rather than GONE, so the view keeps its layout while hidden.
            w.visibility = View.INVISIBLE
            // hidden: pause the page's infinite animations and quiet its widget frames
            w.evaluateJavascript(REST_ANIMATIONS_JS, null)
            // Resting runs before the runtime pause so the script is queued while the page is
            // still active.
            WebViewHostRuntime.ownerPaused(w, w)
        }
    }
    // while running, resume animations and rest them again after REST_AFTER_MS; a wake touch
    // or a reload restarts the timer
    val wake = remember { mutableIntStateOf(0) }
    // Uptime in milliseconds of the last press that was accepted as a wake.
    val lastWake = remember { mutableLongStateOf(0L) }
    // Any change to these keys cancels a pending delay and starts over: resume now, rest after
    // REST_AFTER_MS. Each accepted press therefore buys another six seconds of animation, and so
    // does each reload through loadedRev.
    LaunchedEffect(running, viewRef.value, loadedRev.intValue, wake.intValue) {
        if (!running) return@LaunchedEffect
        val w = viewRef.value ?: return@LaunchedEffect
        w.evaluateJavascript(RESUME_ANIMATIONS_JS, null)
        // Cancelled when running turns false, the view changes or a wake arrives, so the rest
        // below is then skipped and left to the gate or the next run.
        delay(REST_AFTER_MS)
        // Skips the rest if the view was replaced during the delay.
        if (viewRef.value == w) w.evaluateJavascript(REST_ANIMATIONS_JS, null)
    }

    Box(
        modifier =
            modifier.pointerInput(Unit) {
                // Watches presses on the whole canvas without consuming anything, so the peek
                // overlay still gets the same events.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) {
                            // For example, with presses at 1000, 2000 and 2600 ms, the first
                            // wakes. The second is only 1000 ms later and is ignored. The third is
                            // 1600 ms after the last accepted wake and wakes again.
                            val now = android.os.SystemClock.uptimeMillis()
                            // at most one wake ping per WAKE_THROTTLE_MS
                            if (now - lastWake.value > WAKE_THROTTLE_MS) {
                                lastWake.value = now
                                // Marks the router visible at once, ahead of the visibility
                                // effect.
                                routerHolder[0]?.visible = true
                                // Bumping this key restarts the resume-then-rest effect.
                                wake.intValue += 1
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // a broken canvas stays dark until home resumes
        if (!broken.value) {
            // A new generation value discards the old AndroidView through onRelease and builds a
            // fresh WebView.
            key(generation.intValue) {
                // The WebView lives as long as this composition key and the generation.
                AndroidView(
                    factory = { context ->
                        bornAt.longValue = android.os.SystemClock.elapsedRealtime()
                        WebView(context).apply {
                        // the canvas never scrolls
                        isNestedScrollingEnabled = false
                        // Scrolling, scroll bars and zoom are all switched off below.
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        isHorizontalScrollBarEnabled = false
                        isVerticalScrollBarEnabled = false
                        // theme background before the first paint
                        setBackgroundColor(tokens.background.toArgb())
                        // Applies the shared configuration for the home context before this view
                        // changes zoom itself.
                        DeftWebViewConfig.apply(this, false, "home")
                        // Zoom is turned off after the shared configuration, so these settings
                        // take precedence.
                        settings.setSupportZoom(false)
                        settings.displayZoomControls = false
                        // detach the previous router before attaching a new one
                        routerHolder[0]?.detach()
                        // The bridge holds the application context, not the activity.
                        val bridgeContext = context.applicationContext
                        // The router gets the page's own origin, a lambda for the current widget
                        // apps, and a lambda that looks up an app's granted gates from the
                        // repository. Both lambdas are evaluated when the router calls them, not
                        // here.
                        val router = WidgetBridgeRouter(
                            bridgeContext,
                            "https://home.app.deft.internal",
                            { widgetServer.widgetApps() },
                            { app -> GrantedPrefixes.gatesForApp(DeftApp.instance.repository, app) },
                        ).also { it.attach(this) }
                        // The holder tracks the newest router for effects and callbacks. The weak
                        // map records which router belongs to which view, so a late release of an
                        // old view cannot detach the new router.
                        routerHolder[0] = router
                        routerOf[this] = router
                        // setup links open the target's setup activity instead of loading in the canvas
                        webViewClient = canvasClient(widgetServer, tokensState, { request ->
                            val url = request.url.toString()
                            // The gesture flag is true only for a user gesture that is not a
                            // redirect. Together with the router's freshness check and the set of
                            // setup ids, it decides whether the URL names a setup target.
                            val target = WidgetRouting.setupTarget(
                                url,
                                request.hasGesture() && !request.isRedirect,
                                routerHolder[0]?.touchFresh() == true,
                                widgetServer.setupIds(),
                            )
                            // Nothing is launched when there is no target or no app for the id.
                            val app = target?.let { id -> widgetServer.setupApp(id) }
                            if (app != null) {
                                // Uses the WebView's own context so setupIntent can tell whether
                                // it is an activity.
                                val host = this@apply.context
                                runCatching {
                                    // A failed launch is swallowed; the navigation is still judged
                                    // below.
                                    host.startActivity(setupIntent(host, app))
                                }
                            }
                            // Any setup URL is kept out of the canvas, whether or not an activity
                            // was started, because true cancels the navigation.
                            WidgetRouting.isSetupUrl(request.url.toString())
                        }, { dead ->
                            if (viewRef.value == dead) {
                                routerHolder[0]?.detach()
                                routerHolder[0] = null
                                viewRef.value = null
                            }
                            // For example, a view born at 10000 ms that dies at 13000 ms lived
                            // 3000 ms, which is under 5000, so the canvas is marked broken. One
                            // dying at 20000 ms is rebuilt instead.
                            if (android.os.SystemClock.elapsedRealtime() - bornAt.longValue
                                < CRASH_LOOP_MS
                            ) {
                                // Removes the AndroidView from composition; the observer above
                                // clears the flag on the next resume.
                                broken.value = true
                            } else {
                                // otherwise rebuild with a fresh WebView
                                loadedRev.intValue = -1
                                // Changes the key so a new WebView is built, and forces update to
                                // load the page into it.
                                generation.intValue += 1
                            }
                        })
                        // Every hook below forwards to the shared blocking chrome client.
                        val blocking = DeftWebViewConfig.blockingChrome()
                        webChromeClient = object : WebChromeClient() {
                            // Window creation requests go to the blocking client, whose answer is
                            // returned unchanged.
                            override fun onCreateWindow(
                                view: WebView?,
                                isDialog: Boolean,
                                isUserGesture: Boolean,
                                resultMsg: Message?,
                            ): Boolean = blocking.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

                            // Permission requests are handed to the blocking client too.
                            override fun onPermissionRequest(request: PermissionRequest?) {
                                blocking.onPermissionRequest(request)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onReset = null,
                onRelease = { w ->
                    val own = routerOf.remove(w)
                    own?.detach()
                    if (routerHolder[0] === own) routerHolder[0] = null
                    if (viewRef.value == w) viewRef.value = null
                    WebViewHostRuntime.ownerPaused(w, w)
                    (w.parent as? ViewGroup)?.removeView(w)
                    w.webChromeClient = null
                    w.webViewClient = WebViewClient()
                    w.runCatching {
                        // Stopping and blanking are wrapped so that a failure in either still lets
                        // destroy run.
                        stopLoading()
                        loadUrl("about:blank")
                    }
                    w.destroy()
                },
                update = { w ->
                    viewRef.value = w
                    w.setBackgroundColor(tokens.background.toArgb())
                    w.applyDeftTheme(tokens)
                    // widget frames are re-themed only when the tokens change after the first theming
                    if (themedHolder[0] != tokens) {
                        // The first theming only records the tokens; the page is not messaged. For
                        // example, tokens A are stored silently, and a later change to B posts the
                        // theme messages and stores B.
                        if (themedHolder[0] != null) {
                            w.evaluateJavascript(
                                "(function(){try{document.querySelectorAll('deft-widget iframe,fl-widget iframe').forEach(function(f){f.contentWindow.postMessage('deft:theme','*');f.contentWindow.postMessage('fl:theme','*');});}catch(e){}})();",
                                null,
                            )
                        }
                        // The tokens are compared with !=, so a change in their value is what
                        // triggers the messages.
                        themedHolder[0] = tokens
                    }
                    store.ensureSeeded()
                    if (loadedRev.intValue != revision) {
                        // Recorded before loading, so later updates with the same revision skip
                        // the load. For example, loadedRev -1 with revision 3 loads the start URL
                        // for 3 and sets 3; the next update with revision 3 does nothing.
                        loadedRev.intValue = revision
                        // a new page starts a fresh debug log
                        MyAppDebugLog.clear("home-canvas")
                        // ensureSeeded runs on every update before this check, so the store is
                        // seeded before the first load.
                        w.loadUrl(HomeCanvasStore.startUrl(revision))
                    }
                },
            )
            }
        }
        // turns vertical drags into shade peeks; a tap passes through to the page as a
        // synthetic click
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The offsets are passed to syntheticClick unchanged, since both this overlay
                    // and the WebView fill the same Box from its top-left corner.
                    detectCanvasPeekGestures(
                        enabled = { peekEnabledState.value },
                        onPeekDelta = { onPeekDeltaState.value(it) },
                        onPeekEnd = { onPeekEndState.value() },
                        onPeekCancel = { onPeekCancelState.value() },
                        onTap = { offset ->
                            viewRef.value?.let { syntheticClick(it, offset.x, offset.y) }
                        },
                    )
                },
        )
    }
}

private suspend fun PointerInputScope.detectCanvasPeekGestures(
    enabled: () -> Boolean,
    onPeekDelta: (Float) -> Unit,
    onPeekEnd: () -> Unit,
    onPeekCancel: () -> Unit,
    onTap: (Offset) -> Unit,
) {
    // Drags shorter than touchSlop on both axes are not yet treated as a gesture.
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        var down: PointerInputChange? = null
        while (down == null) {
            // Skips events until an unconsumed pointer goes down.
            down = awaitPointerEvent().changes.firstOrNull { it.changedToDown() && !it.isConsumed }
        }
        // When peeking is disabled, the rest of the gesture is ignored, taps included.
        if (!enabled()) return@awaitEachGesture

        // Only the first pointer is followed; others are ignored.
        val pointerId = down.id
        val start = down.position
        var lastY = start.y
        var peeking = false

        try {
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer vanishes from the event, an active peek is cancelled.
                val change = event.changes.firstOrNull { it.id == pointerId } ?: run {
                    if (peeking) onPeekCancel()
                    return@awaitEachGesture
                }
                // Release: an active peek ends and consumes the lift. Otherwise, a lift within
                // touchSlop of the start counts as a tap at the down position.
                if (!change.pressed) {
                    if (peeking) {
                        change.consume()
                        onPeekEnd()
                    } else if ((change.position - start).getDistance() < touchSlop) {
                        onTap(start)
                    }
                    return@awaitEachGesture
                }

                val position = change.position
                val drag = position - start
                if (!peeking) {
                    // Until the slop is crossed, moves are ignored and nothing is consumed.
                    if (abs(drag.x) < touchSlop && abs(drag.y) < touchSlop) continue
                    // a mostly horizontal drag belongs to the page
                    if (abs(drag.x) > abs(drag.y)) return@awaitEachGesture
                    peeking = true
                    // lastY still holds start.y, so the first delta is the whole vertical distance
                    // travelled so far, e.g. 30.
                    val dy = position.y - lastY
                    lastY = position.y
                    change.consume()
                    onPeekDelta(dy)
                    continue
                }

                val dy = position.y - lastY
                lastY = position.y
                // While peeking, every move is consumed and reported as the y change since the
                // previous event.
                change.consume()
                onPeekDelta(dy)
            }
        } catch (cause: CancellationException) {
            // The peek is cancelled before the exception is rethrown, so callers are not left
            // mid-peek when the input scope is cancelled.
            if (peeking) onPeekCancel()
            throw cause
        }
    }
}

/** Dispatches a tap at (x, y) into the page. */
private fun syntheticClick(view: WebView, x: Float, y: Float) {
    // Both events share this down time; the up is stamped 16 ms later at the same point.
    val t = SystemClock.uptimeMillis()
    val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, x, y, 0)
    view.dispatchTouchEvent(down)
    view.dispatchTouchEvent(up)
    // Recycled after dispatch, since the view does not keep them.
    down.recycle()
    up.recycle()
}

/** Reloads only the widget frames whose file stamps changed since the last scan. */
private suspend fun reloadChangedWidgets(
    stampHolder: Array<Map<String, Long>?>,
    widgetServer: CanvasWidgetServer,
    viewRef: MutableState<WebView?>,
) {
    // If the scan fails, the old baseline is kept and nothing reloads.
    val now = runCatching { widgetServer.fileStamps() }.getOrNull() ?: return
    val changed = CanvasWidgets.changedStamps(stampHolder[0], now)
    // The baseline moves forward even when nothing changed, so each change is reported only once.
    stampHolder[0] = now
    // No script runs unless at least one stamp changed, and it runs only if a view still exists.
    if (changed.isNotEmpty()) {
        viewRef.value?.evaluateJavascript(CanvasWidgets.reloadFramesJs(changed), null)
    }
}

/** Full refresh: reloads the store and takes a new stamp baseline. */
private suspend fun refreshCanvas(
    store: HomeCanvasStore,
    stampHolder: Array<Map<String, Long>?>,
    widgetServer: CanvasWidgetServer,
) {
    // The stamps are read after the refresh, so the new baseline reflects the refreshed state. A
    // failed read leaves null, which makes the data effect's next emission take a baseline instead
    // of reloading.
    store.refresh()
    stampHolder[0] = runCatching { widgetServer.fileStamps() }.getOrNull()
}

/**
 * Intent that opens a setup target: its workspace when it has one, else its own host activity.
 */
private fun setupIntent(context: Context, app: InstalledWebApp): Intent {
    // A workspace slug takes precedence; the app id is used only when there is none.
    val home = app.workspaceSlug?.let { WorkspaceLaunchActivity.intent(context, it) }
        ?: WebViewHostActivity.intent(context, app.id)
    // non-activity contexts need a new task
    return if (context is Activity) home else home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/**
 * Builds the page client: local widget serving, navigation filtering, theming on load, and
 * render-crash handling.
 */
private fun canvasClient(
    widgets: CanvasWidgetServer,
    tokens: State<ColorTokens>,
    setup: (WebResourceRequest) -> Boolean,
    onGone: (WebView) -> Unit,
): WebViewClient =
    object : WebViewClient() {
        // Never returns null, so the WebView fetches nothing on its own; every request gets the
        // widget response, a 404 or a 403.
        public override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse {
            // A widget hit is served, and logged when fromIntercept yields a finding for it.
            val widget = widgets.intercept(request.url)
            if (widget != null) {
                WebViewFindings.fromIntercept(request.isForMainFrame, request.url.toString(), widget.statusCode)
                    ?.let { MyAppDebugLog.append("home-canvas", it) }
                return widget
            }
            // own-origin misses get a 404; everything else is blocked
            if (request.url.toString().startsWith("https://home.app.deft.internal")) {
                // Both responses carry an empty body.
                return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
            return WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }

        // true cancels the navigation. The setup callback runs first for every request; anything
        // not on the page's own origin is cancelled afterwards.
        public override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean = setup(request) || !request.url.toString().startsWith("https://home.app.deft.internal")

        // Reads tokens through State, so each load uses the latest tokens even though the client
        // was built with an earlier composition.
        public override fun onPageStarted(
            view: WebView,
            url: String?,
            favicon: Bitmap?,
        ) {
            // The current theme is applied when the page starts loading and again when it finishes.
            view.applyDeftTheme(tokens.value)
        }

        public override fun onPageFinished(view: WebView, url: String?) {
            view.applyDeftTheme(tokens.value)
        }

        // Returning true reports the crash as handled, so the app process is not killed; onGone
        // then clears references to the dead view.
        public override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            onGone(view)
            return true
        }
    }
