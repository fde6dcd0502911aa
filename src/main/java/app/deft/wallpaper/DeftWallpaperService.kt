/*
 * Runs an installed web app's page as the live wallpaper. The engine finds the app that currently
 * holds the wallpaper capability, serves its page from local files into a WebView inside a
 * Presentation on a VirtualDisplay, and points that display's output at the Engine surface. load()
 * fills the engine's nullable display, presentation, WebView, bridge and script fields through
 * resolve() then build(), and teardown() clears them all in one pass. Visibility and surface
 * callbacks decide whether the display gets the real surface or null. Touches, taps and launcher
 * scroll offsets reach the page as throttled bridge events, and only when the page has subscribed
 * to them.
 */
package app.deft.wallpaper

import android.app.Presentation
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import app.deft.DeftApp
import app.deft.background.BackgroundRunner
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.catalog.Capability
import app.deft.data.InstalledWebApp
import app.deft.webview.CspPolicy
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.EmbedScriptPolicy
import app.deft.webview.LocalOriginPathHandler
import app.deft.webview.WebViewHostRuntime
import app.deft.workspace.DepStore
import app.deft.workspace.OverlayStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Animated wallpaper. The live WallpaperService canvas has no WebView, so the holder page runs on a
 * VirtualDisplay presented into the Engine surface behind the normal Deft bridge; drawing failure falls
 * back to blank, never crash.
 */
class DeftWallpaperService : WallpaperService() {

    /**
     * Each call gets a fresh engine with its own page; only the companion's lastUseLog is shared
     * between engines.
     */
    override fun onCreateEngine(): Engine = PageEngine()

    inner class PageEngine : Engine() {
        // The SupervisorJob keeps one failing child, such as a load or a log write, from
        // cancelling the others. onDestroy cancels the whole scope.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private val main = Handler(Looper.getMainLooper())
        private var visible = false
        // Non-null while resolve/build runs. load() and onSurfaceChanged check it so only one load
        // is in flight.
        private var loadJob: Job? = null
        private var surfaceReady = false
        private var destroyed = false
        private var width = 0
        private var height = 0
        private var display: VirtualDisplay? = null
        private var presentation: Presentation? = null
        private var webView: WebView? = null
        private var bridge: DeftJsBridge? = null
        private var script: ScriptHandler? = null
        // Set only after build succeeds, and cleared by teardown. recheckHolder compares it
        // against the current holder and does nothing while it is null.
        private var holderId: String? = null
        // Pairs WebViewHostRuntime.wallpaperShown with wallpaperHidden, so neither is reported
        // twice in a row.
        private var shownInRuntime = false
        // Uptime of the last forwarded move, which WallpaperSpec.touchPasses uses to throttle
        // moves.
        private var lastMoveMs: Long? = null
        // Both offsets start at 0.5, the centre, until the launcher reports real values.
        private var xOffset = 0.5f
        private var yOffset = 0.5f
        // True while a delayed offsets send is posted on main. Bursts of offset changes collapse
        // into that one post, which reads the latest xOffset/yOffset when it runs.
        private var offsetsQueued = false
        private var lastOffsetsMs: Long? = null

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            surfaceHolder.setFormat(PixelFormat.RGBA_8888)
            setTouchEventsEnabled(true)
            // Without this, onOffsetsChanged is not called and the page never sees offsets.
            setOffsetNotificationsEnabled(true)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            surfaceReady = true
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceReady = true
            // The stored size starts at 0, so the first call always counts as a resize.
            val resized = width != this.width || height != this.height
            this.width = width
            this.height = height
            val vd = display
            if (vd != null) {
                // Resizing while Presentation/WebView own the display is safe; it must NOT rebuild the page.
                if (resized) vd.resize(width, height, densityDpi())
                attachSurface()
            } else if (loadJob == null) {
                paintBlank() // boot/rotate-first-time affordance while the page chain resolves
                load()
            }
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
            super.onSurfaceRedrawNeeded(holder)
            // With a live page there's nothing to repaint.
            if (display == null) paintBlank()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            // The display's output is cut before super runs, so the virtual display stops
            // rendering into a surface that is being destroyed.
            display?.surface = null
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            this.visible = visible
            if (visible) show() else hide()
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int,
        ) {
            // Only stored here; queueOffsets decides when the page is told.
            this.xOffset = xOffset
            this.yOffset = yOffset
            queueOffsets()
        }

        override fun onTouchEvent(event: MotionEvent) {
            super.onTouchEvent(event)
            // A null result means the action is not forwarded, so the call returns after super has
            // handled the event.
            val kind = WallpaperSpec.touchAction(event.actionMasked) ?: return
            sendTouch(event.x, event.y, kind)
        }

        override fun onCommand(action: String?, x: Int, y: Int, z: Int, extras: Bundle?, resultRequested: Boolean): Bundle? {
            // A COMMAND_TAP arrives with integer coordinates and goes to the page as a "tap". The
            // command still reaches super.
            if (action == WallpaperManager.COMMAND_TAP) sendTouch(x.toFloat(), y.toFloat(), "tap")
            return super.onCommand(action, x, y, z, extras, resultRequested)
        }

        override fun onDestroy() {
            // The flag is set first, so a recheckHolder coroutine that finishes later, or a fresh
            // load() call, will not rebuild the page.
            destroyed = true
            loadJob?.cancel()
            teardown()
            scope.cancel()
            super.onDestroy()
        }

        // --- lifecycle ---------------------------------------------------------------------

        private fun show() {
            if (destroyed) return
            // The bridge service may have been null when the page was built. Each show retries
            // filling it in.
            bridge?.let { if (it.service == null) it.service = BridgeService.instanceOrNull() }
            val wv = webView
            if (wv != null) {
                wv.visibility = View.VISIBLE
                attachSurface()
                if (!shownInRuntime) {
                    shownInRuntime = true
                    WebViewHostRuntime.wallpaperShown(wv)
                }
                applyFrameRate(wv)
            } else if (loadJob == null && surfaceReady && width > 0) load()
            // Every show rechecks the holder, so a change of wallpaper app made while hidden is
            // picked up here.
            recheckHolder()
            logUse()
        }

        private fun hide() {
            // The display output is cut even when no WebView exists yet.
            display?.surface = null
            val wv = webView ?: return
            wv.visibility = View.INVISIBLE
            if (shownInRuntime) {
                shownInRuntime = false
                WebViewHostRuntime.wallpaperHidden(wv)
            }
        }

        private fun attachSurface() {
            val vd = display ?: return
            val surface = surfaceHolder.surface
            // The surface is handed over only when visible, ready and valid; otherwise null, so
            // the display renders nowhere.
            vd.surface = if (visible && surfaceReady) surface?.takeIf { it.isValid } else null
        }

        private fun densityDpi(): Int = resources.displayMetrics.densityDpi

        private fun applyFrameRate(wv: WebView) {
            val power = getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
            val gap = WallpaperSpec.frameGapMs(WallpaperSpec.targetFps(visible, power))
            // The new frame gap is pushed only if it is positive and the page defines the hook. It
            // replaces the 30 fps gap baked in at document start.
            if (gap > 0) wv.evaluateJavascript("window.__deftWallpaperFrameGap&&window.__deftWallpaperFrameGap($gap)", null)
        }

        // --- holder revoke / drain -----------------------------------------------------------

        private fun recheckHolder() {
            scope.launch {
                // No built page means nothing to recheck.
                val expected = holderId ?: return@launch
                val current = currentHolder()
                if (current == expected) return@launch
                // Drain before teardown.
                webView?.evaluateJavascript(WallpaperSpec.DRAIN_JS, null)
                delay(100)
                teardown()
                if (!destroyed && visible && current != null) load()
            }
        }

        private fun logUse() {
            val id = holderId ?: return
            val now = System.currentTimeMillis()
            // lastUseLog is shared across engines, so a second engine showing within
            // WallpaperSpec's window does not log again. The repository write runs on IO.
            if (!WallpaperSpec.shouldLogUse(lastUseLog, now)) return
            lastUseLog = now
            scope.launch(Dispatchers.IO) { DeftApp.instance.repository.logUse(id, "wallpaper.use", "{}") }
        }

        // --- resolve + build + teardown -------------------------------------------------------

        private suspend fun currentHolder(): String? =
            DeftApp.instance.repository.specialHolder(Capability.WALLPAPER.exclusiveGroup!!)

        private fun load() {
            if (destroyed || loadJob != null) return
            loadJob = scope.launch {
                try {
                    val target = resolve() ?: return@launch
                    // holderId is set only when build succeeds. The finally block clears loadJob
                    // on success, early return or cancellation, so later loads can start.
                    if (build(target)) holderId = target.app.id
                } finally {
                    loadJob = null
                }
            }
        }

        // Each check returns null and nothing is built: a missing holder, an app that is not
        // installed, an app that does not declare WALLPAPER, an app with no wallpaper page, or no
        // serving directory.
        private suspend fun resolve(): Target? {
            val repo = DeftApp.instance.repository
            val holder = currentHolder() ?: return null
            val app = repo.getApp(holder) ?: return null
            if (Capability.WALLPAPER !in app.requiredCapabilities) return null
            val page = repo.wallpaperFor(app)?.page ?: return null
            val dir = BackgroundRunner.servingDir(app) ?: return null
            val policy = repo.cspPolicyFor(app)
            val prefixes = BackgroundRunner.grantedPrefixesOf(repo, app)
            val ctx = DeftApp.instance
            // The loader serves the app's files for its origin host under its CSP policy, layered
            // with its overlay directory and the shared dependency store.
            val assets = LocalOriginPathHandler.loader(
                dir,
                LocalOriginPathHandler.hostOfOrigin(app.origin),
                policy,
                OverlayStore.dir(ctx, app.id),
                DepStore.root(ctx),
            )
            return Target(app, page, assets, policy, prefixes)
        }

        private fun build(t: Target): Boolean {
            // Returns false on any failure. Once part of the page exists, each failure path calls
            // teardown() so no half-built display or WebView is left behind.
            if (!DeftJsBridge.webViewSupported() || DeftWebViewConfig.isTooOld(this@DeftWallpaperService)) return false
            val dm = getSystemService(DisplayManager::class.java) ?: return false
            val vd = try {
                // The display is created at the engine's current size with no surface;
                // attachSurface supplies the surface later, through show().
                dm.createVirtualDisplay(
                    VIRTUAL_DISPLAY_NAME, width, height, densityDpi(), null,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                )
            } catch (t: Throwable) {
                Log.w(TAG, "virtual display not created", t)
                null
            } ?: return false
            display = vd
            // The Presentation's window lives on the virtual display, so whatever it shows is
            // drawn into that display.
            val pres = Presentation(this@DeftWallpaperService, vd.display)
            presentation = pres
            // Keep the presentation window from taking touches or focus.
            pres.window?.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            )
            // Built from the presentation's context, so the WebView belongs to that display's
            // window.
            val wv = WebView(pres.context)
            webView = wv
            wv.setBackgroundColor(Color.BLACK)
            DeftWebViewConfig.apply(wv, false, DeftWebViewConfig.profileName(t.app.originId, t.app.origin))
            DeftWebViewConfig.applyPaymentRequest(wv, false)
            val b = DeftJsBridge(t.app, t.prefixes, scope, runCapability = Capability.WALLPAPER)
            b.service = BridgeService.instanceOrNull()
            // When the page subscribes to offsets, it gets the current values at once instead of
            // waiting for the next scroll.
            b.onSubscribe = { name ->
                if (name == "wallpaper.offsets") sendOffsetsNow()
            }
            b.attach(wv)
            bridge = b
            // This is the frame gap for 30 fps, baked into the document-start script.
            // applyFrameRate can change it later.
            val fps = WallpaperSpec.frameGapMs(30)
            val client = try {
                DeftJsBridge.clientJs(this@DeftWallpaperService)
            } catch (_: Throwable) {
                null
            } ?: run { teardown(); return false }
            // The bridge client, the embed policy script and the frame cap all run at document
            // start, only for the app's own origin.
            script = try {
                WebViewCompat.addDocumentStartJavaScript(
                    wv,
                    client + EmbedScriptPolicy.js(t.policy.embedOrigins) + WallpaperSpec.frameCapJs(fps),
                    setOf(t.app.origin),
                )
            } catch (e: Throwable) {
                Log.w(TAG, "bridge script not injected for ${t.app.id}", e)
                null
            } ?: run { teardown(); return false }
            wv.webViewClient = buildWebViewClient(t)
            wv.webChromeClient = DeftWebViewConfig.blockingChrome()
            // Network availability is set once, from whether any network is active at build time.
            wv.setNetworkAvailable(getSystemService(ConnectivityManager::class.java)?.activeNetwork != null)
            // A refused window is a broken wallpaper, not a crash.
            var shown = true
            try {
                pres.setContentView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                pres.show()
            } catch (t: Throwable) {
                Log.w(TAG, "wallpaper window not shown", t)
                shown = false
            }
            if (!shown) {
                teardown()
                return false
            }
            // Trailing slashes are trimmed from the origin, so a page path that starts with "/"
            // does not produce a double slash.
            wv.loadUrl(t.app.origin.trimEnd('/') + t.page)
            // A hidden engine leaves the WebView invisible until onVisibilityChanged calls show().
            if (visible) show() else wv.visibility = View.INVISIBLE
            return true
        }

        private fun buildWebViewClient(t: Target): WebViewClient = object : WebViewClient() {
            // Every request goes to the app's asset loader. A null result lets the WebView fetch
            // the request itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                t.assets.shouldInterceptRequest(request.url)
        }

        // Each field is null-checked, so teardown can run repeatedly or on a half-built page.
        // Posted offset sends are dropped first, because the main handler carries nothing else.
        // The runtime is told the WebView was hidden, then gone, and the WebView is blanked before
        // the window is dismissed, the WebView destroyed and the display released. Clearing
        // holderId makes recheckHolder inert until the next build.
        private fun teardown() {
            main.removeCallbacksAndMessages(null)
            offsetsQueued = false
            val wv = webView
            webView = null
            bridge?.detach(wv)
            bridge = null
            try {
                script?.remove()
            } catch (_: Throwable) {
            }
            script = null
            wv?.let {
                if (shownInRuntime) {
                    shownInRuntime = false
                    WebViewHostRuntime.wallpaperHidden(it)
                }
                WebViewHostRuntime.wallpaperGone(it)
                it.webChromeClient = null
                it.webViewClient = WebViewClient()
                it.stopLoading()
                it.loadUrl("about:blank")
            }
            try {
                presentation?.dismiss()
            } catch (_: Throwable) {
            }
            presentation = null
            wv?.destroy()
            display?.release()
            display = null
            holderId = null
        }

        // --- drawing + events ------------------------------------------------------------------

        private fun paintBlank() {
            // Painting happens only when no page owns the surface and the surface exists. Any
            // canvas failure leaves the surface as it is.
            if (display != null || !surfaceReady) return
            try {
                val c = surfaceHolder.lockCanvas() ?: return
                try {
                    c.drawColor(Color.BLACK)
                } finally {
                    surfaceHolder.unlockCanvasAndPost(c)
                }
            } catch (_: Throwable) {
            }
        }

        private fun sendTouch(x: Float, y: Float, kind: String) {
            val b = bridge ?: return
            // Touches are dropped while hidden or when the page has not subscribed.
            if (!visible || !b.hasSubscriber("wallpaper.touch")) return
            val now = SystemClock.uptimeMillis()
            if (!WallpaperSpec.touchPasses(kind, lastMoveMs, now)) return
            // Only moves update the timestamp, so taps and other kinds do not restart the move
            // throttle window.
            if (kind == "move") lastMoveMs = now
            b.dispatchEvent("wallpaper.touch", WallpaperSpec.touchPayload(x, y, resources.displayMetrics.density, kind))
        }

        private fun queueOffsets() {
            if (offsetsQueued) return
            // The delay is computed from the last real send. Zero sends now; otherwise one delayed
            // send is posted, and later changes are skipped until it runs.
            val delay = WallpaperSpec.offsetsDelay(lastOffsetsMs, SystemClock.uptimeMillis())
            if (delay == 0L) sendOffsetsNow() else {
                offsetsQueued = true
                main.postDelayed({ offsetsQueued = false; sendOffsetsNow() }, delay)
            }
        }

        private fun sendOffsetsNow() {
            val b = bridge ?: return
            if (!b.hasSubscriber("wallpaper.offsets")) return
            // Stamped only when offsets are actually dispatched, so dropped sends do not delay the
            // next one.
            lastOffsetsMs = SystemClock.uptimeMillis()
            b.dispatchEvent("wallpaper.offsets", WallpaperSpec.offsetsPayload(xOffset, yOffset))
        }
    }

    /**
     * Carries resolve()'s results into build(): the app, its page path, the asset loader, the CSP
     * policy and the granted prefixes.
     */
    internal class Target(
        val app: InstalledWebApp,
        val page: String,
        val assets: WebViewAssetLoader,
        val policy: CspPolicy,
        val prefixes: Set<String>,
    )

    companion object {
        private const val TAG = "DeftWallpaper"
        private const val VIRTUAL_DISPLAY_NAME = "Deft wallpaper"

        /** Wall-clock time of the last use log entry. */
        @Volatile private var lastUseLog: Long? = null

        /**
         * The component name the system uses to identify this wallpaper service.
         */
        fun component(context: Context): ComponentName = ComponentName(context, DeftWallpaperService::class.java)

        /**
         * True only when the system's current live wallpaper is this service. Any exception from
         * WallpaperManager counts as false.
         */
        fun isCurrent(context: Context): Boolean = try {
            WallpaperManager.getInstance(context).wallpaperInfo?.component == component(context)
        } catch (_: Throwable) {
            false
        }
    }
}
