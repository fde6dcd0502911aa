package app.deft.ui.agent

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.webkit.WebViewCompat
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.bridge.GrantedPrefixes
import app.deft.data.InstalledWebApp
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.EmbedScriptPolicy
import app.deft.webview.LocalOriginPathHandler
import app.deft.webview.MyAppDebugLog
import app.deft.webview.WebViewFinding
import app.deft.workspace.DepStore
import app.deft.workspace.MyAppsStore
import app.deft.workspace.OverlayStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The web view of an open preview, and its removal. */
class PreviewOverlayHandle(val web: WebView) {
    /** Takes the web view out of its parent and destroys it. */
    fun detach() {
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
    }
}

/** The bridge gates of [installed], from its declared capabilities and grants. */
internal suspend fun gatesOf(installed: InstalledWebApp): GrantedPrefixes.Gates =
    GrantedPrefixes.gatesForApp(DeftApp.instance.repository, installed)

/**
 * Previews my-app [slug] on its local origin with the real bridge, reloading on each preview
 * revision. An app that is not applied yet has no bridge to run with: the preview says so, and
 * so does [PreviewLink.blocker] for the agent.
 */
@Composable
fun AgentMyAppPreview(slug: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val revision by DeftApp.instance.myApps.previewRevision.collectAsState()
    // First: whether the row was read yet; second: the installed app, if any.
    val row by produceState<Pair<Boolean, InstalledWebApp?>>(false to null, slug, revision) {
        value = true to withContext(Dispatchers.IO) {
            runCatching { DeftApp.instance.repository.getApp(MyAppsStore.webAppId(slug)) }.getOrNull()
        }
    }
    val activity = remember(context) { context.findActivity() }
    val blocker = when {
        !row.first -> null
        row.second == null -> "$slug is not applied yet: Apply its changes first"
        activity == null || !DeftJsBridge.webViewSupported() -> "this device's WebView cannot show Preview"
        else -> null
    }
    DisposableEffect(slug, blocker) {
        PreviewLink.setBlocker(slug, blocker)
        PreviewEmptyDisposableB()
    }
    val app = row.second
    if (blocker != null || app == null || activity == null) {
        Box(modifier, contentAlignment = Alignment.Center) { Text(blocker ?: "Loading…") }
        return
    }
    PreviewPage(activity, slug, app, revision, modifier)
}

@Composable
private fun PreviewPage(activity: ComponentActivity, slug: String, app: InstalledWebApp, revision: Int, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val overlay = remember(app.id) { PreviewOverlayHandle(WebView(activity)) }
    val bridge = remember(app.id) { DeftJsBridge(app, emptySet(), scope) }
    val surface = remember(app.id) { PreviewHostSurface(activity, app.id, app.name) { overlay.web } }
    val gate = remember(app.id) { PreviewLoadGate().also { it.slug = slug } }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        surface.permissionAsk.onResult(activity)
    }
    val lifecycle = activity.lifecycle

    // The page: its clients and bridge, then the link the agent's apps.preview runs through.
    DisposableEffect(app.id) {
        setUpPage(activity, slug, app, overlay.web, bridge, gate, scope)
        PreviewLink.attach(slug, overlay.web, bridge)
        OverlayDisposable(slug, overlay, bridge)
    }
    // Grants, once the CSP policy and gates are read; then the first load.
    LaunchedEffect(app.id) {
        val policy = withContext(Dispatchers.IO) { DeftApp.instance.repository.cspPolicyFor(app) }
        runCatching {
            WebViewCompat.addDocumentStartJavaScript(
                overlay.web, DeftJsBridge.clientJs(activity) + EmbedScriptPolicy.js(policy.embedOrigins), setOf(app.origin),
            )
        }
        serveFrom(slug, app, overlay.web, policy, activity)
        ApplyGatesLambda(bridge, app)()
        gate.url = app.startUrl
        gate.loadIfReady(overlay.web)
    }
    DisposableEffect(revision) {
        gate.revision = revision
        if (gate.url.isNotEmpty()) gate.loadIfReady(overlay.web)
        PreviewEmptyDisposableC()
    }
    // The bridge service, bound while the preview shows.
    DisposableEffect(app.id) {
        val service = Ref.ObjectRef<BridgeService>()
        val connection = PreviewBridgeConnection(service, bridge)
        activity.bindService(Intent(activity, BridgeService::class.java), connection, Context.BIND_AUTO_CREATE)
        ServiceUnbindDisposable(service, bridge, this, activity, connection)
    }
    // The host surface and the web view follow the activity.
    DisposableEffect(app.id) {
        surface.launchPermissions = { permissions.launch(it) }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> surface.resume()
                Lifecycle.Event.ON_PAUSE -> surface.pause()
                Lifecycle.Event.ON_STOP -> surface.stop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        LifecycleSurfaceDisposable(lifecycle, observer, surface)
    }
    DisposableEffect(app.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) overlay.web.onResume()
            if (event == Lifecycle.Event.ON_PAUSE) overlay.web.onPause()
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    AndroidView(factory = { overlay.web }, modifier = modifier)
}

/** Web view settings, bridge listener, console and permission handling, and the load trigger. */
private fun setUpPage(
    activity: ComponentActivity,
    slug: String,
    app: InstalledWebApp,
    web: WebView,
    bridge: DeftJsBridge,
    gate: PreviewLoadGate,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    DeftWebViewConfig.apply(web, false, DeftWebViewConfig.profileName(app.originId, app.origin))
    runCatching { bridge.attach(web) }
    web.webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            val level = when (message.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> "ERROR"
                ConsoleMessage.MessageLevel.WARNING -> "WARN"
                else -> "LOG"
            }
            PreviewLink.console(slug, level, message.message())
            if (level != "LOG") {
                MyAppDebugLog.append(slug, WebViewFinding(level, "console", message.message(), message.sourceId().orEmpty(), message.lineNumber()))
            }
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            scope.launch(Dispatchers.IO) { PermissionRequestLambda(request, app)() }
        }
    }
    web.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> if (gate.url.isNotEmpty()) gate.loadIfReady(v as WebView) }
}

/** Serves the project's files on the app's origin; other navigations stay out. */
private fun serveFrom(slug: String, app: InstalledWebApp, web: WebView, policy: app.deft.webview.CspPolicy, context: Context) {
    val assets = LocalOriginPathHandler.loader(
        DeftApp.instance.myApps.projectDir(slug), LocalOriginPathHandler.hostOfOrigin(app.origin), policy,
        OverlayStore.dir(context, app.id), DepStore.root(context),
    )
    web.webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            assets.shouldInterceptRequest(request.url)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            !request.url.toString().startsWith(app.origin)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = PreviewLink.pageState(slug, view, false)

        override fun onPageFinished(view: WebView, url: String?) = PreviewLink.pageState(slug, view, true)
    }
}

private tailrec fun Context.findActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
