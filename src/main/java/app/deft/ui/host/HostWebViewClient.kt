/*
 * Routes a hosted web app's WebView traffic. Requests are first offered to the activity's local
 * assets. Navigations pass through DeftNavigation and are kept, dropped, sent to a chooser,
 * confirmed as external, or opened in another installed app's host activity. When debugSlug is
 * non-null, intercepted responses and load and HTTP errors are written to the debug log under that
 * slug. Shared state is read from the activity (localAssets, servedPolicy, originIndex, webView)
 * and from the app-wide config store, and each page start and finish reapplies the theme colors.
 */
package app.deft.ui.host

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.lifecycleScope

import app.deft.DeftApp
import app.deft.data.InstalledWebApp
import app.deft.data.canonicalOrigin
import app.deft.ui.theme.applyDeftTheme
import app.deft.webview.DeftNavigation
import app.deft.webview.MyAppDebugLog
import app.deft.webview.WebViewFindings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class HostWebViewClient(
    private val activity: WebViewHostActivity,
    private val debugSlug: String?,
    private val installed: InstalledWebApp,
) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // With no local asset handler, or when it returns no response, null lets the WebView fetch
        // the request from the network as usual.
        val response = activity.localAssets?.shouldInterceptRequest(request.url) ?: return null
        // A finding is logged only when debugSlug is set and fromIntercept yields one for this
        // frame kind, URL and status code.
        debugSlug?.let { WebViewFindings.fromIntercept(request.isForMainFrame, request.url.toString(), response.statusCode)?.let { finding -> MyAppDebugLog.append(it, finding) } }
        return response
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url.toString()
        // A null policy or an empty embed list both give false, so subframes get no embed
        // allowance then.
        val embedsActive = activity.servedPolicy?.embedOrigins?.isNotEmpty() == true
        // Returning false lets the WebView load the URL itself, skipping the decision below.
        if (DeftNavigation.allowSubframe(target, request.isForMainFrame, embedsActive)) {
            return false
        }
        // Every decision other than Stay returns true, so the WebView never loads those URLs
        // itself.
        return when (val decision = DeftNavigation.decide(target, installed.origin)) {
            DeftNavigation.Decision.Stay -> false
            DeftNavigation.Decision.Drop -> true
            is DeftNavigation.Decision.Chooser -> {
                DeftNavigation.openChooser(activity, decision.url)
                true
            }
            is DeftNavigation.Decision.ExternalHttps -> {
                activity.confirmExternal(decision.url)
                true
            }
            is DeftNavigation.Decision.OtherApp -> {
                // The target's canonical origin is the key used for both the in-memory index and
                // the repository lookup.
                val origin = canonicalOrigin(target)
                // A cached owner is opened directly. On a cache miss the origin is looked up
                // off the main thread and opened only when an installed app owns it; the
                // navigation is consumed either way.
                val cached = activity.originIndex[origin]
                if (cached != null) {
                    activity.startActivity(WebViewHostActivity.intent(activity, cached, target))
                } else {
                    // The job belongs to the activity's lifecycle scope, so it is cancelled with
                    // that scope and cannot start an activity afterwards.
                    activity.lifecycleScope.launch {
                        val hit = withContext(Dispatchers.IO) {
                            DeftApp.instance.repository.byOrigin(origin)
                        }
                        if (hit != null) {
                            activity.startActivity(WebViewHostActivity.intent(activity, hit.id, target))
                        }
                    }
                }
                true
            }
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        debugSlug?.let {
            // Load errors are recorded only when shouldRecordLoad accepts this frame kind and
            // error description.
            if (WebViewFindings.shouldRecordLoad(request.isForMainFrame, error.description)) {
                MyAppDebugLog.append(it, WebViewFindings.load(error.description, request.url.toString()))
            }
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        debugSlug?.let {
            // HTTP errors are filtered by frame kind and URL before a finding with the status code
            // is written.
            if (WebViewFindings.shouldRecordHttp(request.isForMainFrame, request.url.toString())) {
                MyAppDebugLog.append(it, WebViewFindings.http(errorResponse.statusCode, request.url.toString()))
            }
        }
    }

    // Returning true marks the renderer death as handled so the process is not killed;
    // only a crash of this host's own view is passed on to the activity.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (view === activity.webView) {
            activity.onHostRenderGone(view, detail)
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // The colors are read from the config's current value at each call, so a page picks up the
        // theme in effect when it starts.
        view.applyDeftTheme(DeftApp.instance.configStore.config.value.colors)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // The bridge is reattached after every finished page, before the theme is applied again.
        activity.attachBridge()
        view.applyDeftTheme(DeftApp.instance.configStore.config.value.colors)
    }
}
