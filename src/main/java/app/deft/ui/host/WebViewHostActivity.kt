package app.deft.ui.host

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Rational
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import app.deft.DeftApp
import app.deft.background.AppForegroundService
import app.deft.background.BackgroundRunner
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.bridge.GrantedPrefixes
import app.deft.bridge.HostSurface
import app.deft.bridge.HostSurfaces
import app.deft.bridge.OriginNotifications
import app.deft.bridge.PipRatio
import app.deft.bridge.RuntimePermissions
import app.deft.bridge.SystemPermissionAsk
import app.deft.bridge.UserGesture
import app.deft.bridge.modules.AuthModule
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.data.InstalledWebApp
import app.deft.data.originMatches
import app.deft.ui.consent.ConsentActivity
import app.deft.ui.home.AppShortcuts
import app.deft.webview.CspPolicy
import app.deft.webview.DeftNavigation
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.EmbedScriptPolicy
import app.deft.webview.LocalOriginPathHandler
import app.deft.webview.RenderGone
import app.deft.webview.WebPlatform
import app.deft.webview.WebViewHostRuntime
import app.deft.workspace.DepStore
import app.deft.workspace.OverlayStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen host of one installed web app: its local origin served through
 * [LocalOriginPathHandler], its page in a hardened WebView and its [DeftJsBridge] registered
 * with [BridgeService]. While on screen it is the app's [HostSurface]. A workspace app with
 * network, embed, tool or library changes not yet consented goes to the consent sheet first.
 */
class WebViewHostActivity : ComponentActivity(), HostSurface {

    /** The page's WebView; null before setup and after teardown. */
    internal var webView: WebView? = null

    /** Serves the app's local origin; null for an app with no local files. */
    internal var localAssets: WebViewAssetLoader? = null

    /** The CSP the local origin currently serves. */
    internal var servedPolicy: CspPolicy? = null

    /** Canonical origin to installed app id, refreshed from the repository. */
    internal var originIndex: Map<String, String> = emptyMap()

    /** Set when the activity is destroyed, so late answers are dropped. */
    internal var destroyed = false

    /** The page's bridge; null until the page is set up. */
    internal var bridge: DeftJsBridge? = null

    private var webAppId = ""
    private var installed: InstalledWebApp? = null
    private lateinit var root: FrameLayout
    private var fullscreen: Pair<View, WebChromeClient.CustomViewCallback>? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var captureUri: Uri? = null
    private var autoPip: PipRatio? = null
    private var nfcScan: ((Tag) -> Unit)? = null
    private var runtimeResumed = false
    private var resumedOnce = false
    private var bound = false

    private val permissionAsk = SystemPermissionAsk()

    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionAsk.onResult(this) }

    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = fileCallback ?: return@registerForActivityResult
        fileCallback = null
        val shot = captureUri
        captureUri = null
        // A still capture writes to the offered file and returns no data uri.
        callback.onReceiveValue(
            if (shot != null && result.resultCode == RESULT_OK && result.data?.data == null) arrayOf(shot)
            else WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) = attachBridge()
        override fun onServiceDisconnected(name: ComponentName?) {
            bridge?.service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webAppId = intent.getStringExtra(EXTRA_WEB_APP_ID) ?: run { finish(); return }
        root = FrameLayout(this)
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val view = webView
                when {
                    fullscreen != null -> exitFullscreen()
                    view != null && view.canGoBack() -> view.goBack()
                    else -> finish()
                }
            }
        })
        BridgeService.start(this)
        bound = runCatching {
            bindService(Intent(this, BridgeService::class.java), connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        val app = DeftApp.instance
        lifecycleScope.launch { app.configStore.config.collect(WebViewHostActivityConfigCollector(this@WebViewHostActivity)) }
        lifecycleScope.launch { app.repository.observeApps().collect(WebViewHostActivityOriginIndexCollector(this@WebViewHostActivity)) }
        lifecycleScope.launch { open(intent) }
    }

    /** Loads the app, routes to consent when something is pending, then sets up and loads the page. */
    private suspend fun open(start: Intent) {
        val app = WebViewHostActivityInstalledApp(webAppId)() ?: run { finish(); return }
        installed = app
        val slug = app.workspaceSlug
        if (slug != null && needsConsent(app, slug)) {
            startActivity(
                ConsentActivity.workspaceIntent(
                    this, slug, app.name, app.startUrl, app.origin, app.manifestUrl, emptyList(), true,
                ),
            )
            finish()
            return
        }
        val gates = loadGates(app)
        val policy = loadPolicy(app)
        val payments = Capability.PAYMENTS_REQUEST in app.requiredCapabilities && withContext(Dispatchers.IO) {
            DeftApp.instance.repository.grantLevel(app.id, Capability.PAYMENTS_REQUEST)
        }.isGranted()
        if (destroyed) return
        setUp(app, gates, policy, payments)
        webView?.loadUrl(urlFor(app, start.getStringExtra(EXTRA_URL)))
        notifyEvent(start)
    }

    private suspend fun needsConsent(app: InstalledWebApp, slug: String): Boolean = withContext(Dispatchers.IO) {
        WebViewHostActivityMissingDependencies(this@WebViewHostActivity, app, slug)().isNotEmpty() ||
            WebViewHostActivityNewOrigins(app, slug)().isNotEmpty() ||
            WebViewHostActivityNewEmbeds(app, slug)().isNotEmpty() ||
            WebViewHostActivityNewTools(app, slug)().isNotEmpty()
    }

    private fun setUp(app: InstalledWebApp, gates: GrantedPrefixes.Gates, policy: CspPolicy, payments: Boolean) {
        servedPolicy = policy
        localAssets = servingAssets(app, policy)
        val view = WebView(this)
        DeftWebViewConfig.apply(
            view,
            Capability.LOCATION in app.requiredCapabilities,
            DeftWebViewConfig.profileName(app.originId, app.origin),
        )
        DeftWebViewConfig.applyPaymentRequest(view, payments)
        view.webViewClient = HostWebViewClient(this, app.workspaceSlug, app)
        view.webChromeClient = WebViewHostChromeClient(DeftWebViewConfig.blockingChrome(), app, app.workspaceSlug, this)
        view.setOnTouchListener { v, event -> UserGesture.track(v, event, app.id) }
        root.addView(view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        webView = view
        WebViewHostRuntime.attach(view)

        val b = DeftJsBridge(app, gates.granted, lifecycleScope)
        b.applyGates(gates)
        bridge = b
        // Where the WebView lacks the listener or document-start scripts the page cannot reach
        // the bridge; events for it still queue in the service.
        if (runCatching { DeftJsBridge.webViewSupported() }.getOrDefault(false)) {
            b.attach(view)
            runCatching { DeftJsBridge.clientJs(this) }.getOrNull()?.let {
                WebViewCompat.addDocumentStartJavaScript(view, it + EmbedScriptPolicy.js(policy.embedOrigins), setOf(app.origin))
            }
        } else {
            b.attachRouted(view)
        }
        attachBridge()
    }

    private fun servingAssets(app: InstalledWebApp, policy: CspPolicy): WebViewAssetLoader? =
        BackgroundRunner.servingDir(app)?.let { dir ->
            LocalOriginPathHandler.loader(
                dir,
                LocalOriginPathHandler.hostOfOrigin(app.origin),
                policy,
                OverlayStore.dir(this, app.id),
                DepStore.root(this),
            )
        }

    /** [url] resolved against the app's origin; the start url when absent or off-origin. */
    private fun urlFor(app: InstalledWebApp, url: String?): String {
        fun absolute(u: String) = if (Uri.parse(u).scheme != null) u else AppShortcuts.absoluteUrl(app.origin, u)
        val target = url?.let(::absolute)?.takeIf { originMatches(it, app.origin) }
        return target ?: absolute(app.startUrl)
    }

    /** The app's current gates, as the bridge applies them. */
    internal suspend fun gatesOf(app: InstalledWebApp): GrantedPrefixes.Gates =
        GrantedPrefixes.gatesForApp(DeftApp.instance.repository, app)

    /**
     * Hands the bridge to the running [BridgeService] and registers it as the app's live sink.
     * Called at setup, when the service connects and after every page load.
     */
    internal fun attachBridge() {
        val b = bridge ?: return
        if (destroyed) return
        val service = BridgeService.instanceOrNull() ?: return
        if (b.service !== service) b.service = service
        service.registerSink(b)
    }

    private fun notifyEvent(from: Intent) {
        val payload = from.getStringExtra(OriginNotifications.EXTRA_NOTIFY_EVENT) ?: return
        // Delivered once, so a re-delivered intent does not repeat the action.
        from.removeExtra(OriginNotifications.EXTRA_NOTIFY_EVENT)
        lifecycleScope.launch { WebViewHostActivityNotifyEvent(webAppId, payload)() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getStringExtra(EXTRA_WEB_APP_ID) != webAppId) {
            recreate()
            return
        }
        val app = installed
        val url = intent.getStringExtra(EXTRA_URL)
        if (app != null && url != null) webView?.loadUrl(urlFor(app, url))
        notifyEvent(intent)
    }

    override fun onStart() {
        super.onStart()
        if (webAppId.isNotEmpty()) HostSurfaces.register(webAppId, this)
    }

    override fun onResume() {
        super.onResume()
        if (!runtimeResumed) {
            runtimeResumed = true
            WebViewHostRuntime.hostResumed()
        }
        if (webAppId.isEmpty()) return
        AuthModule.hostResumed(webAppId)
        nfcScan?.let { NfcReader.enable(this, it) }
        // Grants and the served policy may have changed while away.
        val app = installed
        if (resumedOnce && app != null) lifecycleScope.launch { refresh(app) }
        resumedOnce = true
    }

    private suspend fun refresh(app: InstalledWebApp) {
        val gates = runCatching { loadGates(app) }.getOrNull() ?: return
        bridge?.applyGates(gates)
        bridge?.sendGrants()
        val policy = refreshCspPolicy(app) ?: return
        if (policy != servedPolicy && !destroyed) {
            servedPolicy = policy
            localAssets = servingAssets(app, policy)
            webView?.reload()
        }
    }

    override fun onPause() {
        if (nfcScan != null) NfcReader.disable(this)
        // In picture-in-picture the page keeps running.
        if (runtimeResumed && !isInPictureInPictureMode) {
            runtimeResumed = false
            WebViewHostRuntime.hostPaused()
        }
        super.onPause()
    }

    override fun onStop() {
        if (runtimeResumed) {
            runtimeResumed = false
            WebViewHostRuntime.hostPaused()
        }
        if (webAppId.isNotEmpty()) {
            HostSurfaces.unregister(webAppId, this)
            // Another host or the app's foreground service keeps its on-screen work alive.
            if (HostSurfaces.forApp(webAppId) == null && !AppForegroundService.isActive(webAppId)) {
                HostSurfaces.leftScreen(webAppId, this)
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        permissionAsk.cancel()
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        teardown()
        if (bound) runCatching { unbindService(connection) }
        super.onDestroy()
    }

    private fun teardown() {
        val view = webView
        bridge?.let { b ->
            b.detach(view)
            BridgeService.instanceOrNull()?.unregisterSink(b)
        }
        bridge = null
        webView = null
        view?.let {
            WebViewHostRuntime.detach(it)
            RenderGone.dispose(it)
        }
    }

    /** The page's renderer died: the view is dropped and the page opened afresh. */
    internal fun onHostRenderGone(view: WebView, detail: RenderProcessGoneDetail) {
        RenderGone.log(TAG, webAppId, detail)
        teardown()
        if (!isFinishing) recreate()
    }

    /** Asks before a link leaves the app for another https site. */
    internal fun confirmExternal(url: String) {
        AlertDialog.Builder(this)
            .setTitle("Open outside ${installed?.name ?: "the app"}?")
            .setMessage(url)
            .setPositiveButton("Open") { _, _ -> DeftNavigation.openHttps(this, url) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    internal fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean {
        // Only one chooser at a time: an earlier one is answered empty.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        captureUri = null
        val launch = captureIntent(params) ?: params.createIntent()
        return runCatching { fileLauncher.launch(launch) }.onFailure {
            fileCallback = null
            captureUri = null
        }.isSuccess
    }

    /** A capture flow for an input with `capture`, or null for the plain picker. */
    private fun captureIntent(params: WebChromeClient.FileChooserParams): Intent? {
        if (!params.isCaptureEnabled) return null
        return when (WebPlatform.captureKind(params.acceptTypes)) {
            "image" -> runCatching {
                val file = File(cacheDir, "shareout/capture-${System.currentTimeMillis()}.jpg")
                file.parentFile?.mkdirs()
                val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
                captureUri = uri
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }.getOrNull()
            "video" -> Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            else -> null
        }
    }

    internal fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (fullscreen != null) {
            callback.onCustomViewHidden()
            return
        }
        fullscreen = view to callback
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    internal fun exitFullscreen() {
        val (view, callback) = fullscreen ?: return
        fullscreen = null
        root.removeView(view)
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        callback.onCustomViewHidden()
    }

    /** Answers a page's geolocation prompt: its own origin, a granted location capability and the OS permission. */
    internal suspend fun handleGeo(origin: String, callback: GeolocationPermissions.Callback) {
        val app = installed
        val allowed = app != null && originMatches(origin, app.origin) &&
            Capability.LOCATION in app.requiredCapabilities &&
            withContext(Dispatchers.IO) {
                DeftApp.instance.repository.grantLevel(app.id, Capability.LOCATION)
            }.isGranted() &&
            osPermissions(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        if (!destroyed) callback.invoke(origin, allowed, false)
    }

    /** The media resources of [request] the app holds a capability and the OS permission for. */
    internal suspend fun webMediaGrants(request: PermissionRequest, installed: InstalledWebApp): Array<String> {
        val repo = DeftApp.instance.repository
        val wanted = request.resources.filter { resource ->
            val cap = WebPlatform.capabilityFor(resource) ?: return@filter false
            cap in installed.requiredCapabilities &&
                withContext(Dispatchers.IO) { repo.grantLevel(installed.id, cap) }.isGranted()
        }
        val os = wanted.mapNotNull { WebPlatform.osPermissionFor(it)?.first }
        if (os.isNotEmpty()) osPermissions(os)
        return wanted.filter { resource -> WebPlatform.osPermissionFor(resource)?.first?.let(::held) ?: true }
            .toTypedArray()
    }

    /** Asks for whichever of [permissions] are missing; true when any is held afterwards. */
    private suspend fun osPermissions(permissions: List<String>): Boolean {
        if (permissions.any(::held)) return true
        requestPermissions(permissions)
        return permissions.any(::held)
    }

    private fun held(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (webAppId.isEmpty()) return
        lifecycleScope.launch { WebViewHostActivityPipChanged(webAppId, """{"active":$isInPictureInPictureMode}""")() }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Before Android 12 auto-enter is done here; later the system does it from the params.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) autoPip?.let { enterPip(it) }
    }

    private fun pipParams(ratio: PipRatio, auto: Boolean): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(ratio.width, ratio.height))
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(auto) }
            .build()

    // ── HostSurface ─────────────────────────────────────────────────────────────────────

    override fun enterPip(ratio: PipRatio): Boolean =
        runCatching { enterPictureInPictureMode(pipParams(ratio, autoPip != null)) }.getOrDefault(false)

    override fun setAutoPip(on: Boolean, ratio: PipRatio): Boolean {
        autoPip = if (on) ratio else null
        return runCatching { setPictureInPictureParams(pipParams(ratio, on)) }.isSuccess
    }

    override fun hideOverlays(on: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return runCatching { window.setHideOverlayWindows(on) }.isSuccess
    }

    override suspend fun requestPermissions(permissions: List<String>): RuntimePermissions.Answer? =
        permissionAsk.request(permissions) { permLauncher.launch(it) }

    override fun setOrientation(orientation: String): Boolean {
        val value = WebPlatform.orientationFor(orientation) ?: return false
        requestedOrientation = value
        return true
    }

    override fun openSpecialSheet(intent: Intent): Boolean =
        runCatching { startActivity(intent) }.isSuccess

    override fun setSecure(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun print(title: String?): Boolean {
        val view = webView ?: return false
        val job = title?.takeIf { it.isNotBlank() }?.take(80) ?: installed?.name ?: "Document"
        val pm = getSystemService(PrintManager::class.java) ?: return false
        return runCatching { pm.print(job, view.createPrintDocumentAdapter(job), null) }.isSuccess
    }

    override fun keepScreenOn(on: Boolean) {
        webView?.keepScreenOn = on
    }

    override fun startNfcScan(onTag: (Tag) -> Unit): Boolean {
        if (!NfcReader.available(this)) return false
        nfcScan = onTag
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) NfcReader.enable(this, onTag)
        return true
    }

    override fun stopNfcScan() {
        nfcScan = null
        NfcReader.disable(this)
    }

    override fun passkeyActivity(): Activity = this

    companion object {
        private const val TAG = "WebViewHost"
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_URL = "url"

        /**
         * Opens [webAppId], at [url] when given (absolute on the app's origin, or a path).
         * Each app gets its own task, identified by the intent's data.
         */
        fun intent(context: Context, webAppId: String, url: String? = null): Intent =
            Intent(context, WebViewHostActivity::class.java)
                .setData(Uri.fromParts("deft-app", webAppId, null))
                .putExtra(EXTRA_WEB_APP_ID, webAppId)
                .apply {
                    if (url != null) putExtra(EXTRA_URL, url)
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
    }
}
