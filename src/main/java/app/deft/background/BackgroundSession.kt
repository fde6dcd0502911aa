package app.deft.background

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat

import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.data.InstalledWebApp
import app.deft.webview.CspPolicy
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.EmbedScriptPolicy
import app.deft.webview.MyAppDebugLog
import app.deft.webview.RenderGone
import app.deft.webview.WebViewFindings
import app.deft.webview.WebViewHostRuntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * One live headless WebView running an installed web app's background page, fed `background.trigger`
 * events through a [DeftJsBridge]. A wall-clock budget bounds the whole session. Main-thread only and
 * one-shot: [end] takes effect once.
 */
class BackgroundSession(
    private val context: Context,
    private val app: InstalledWebApp,
    private val assets: WebViewAssetLoader,
    private val policy: CspPolicy,
    private val grantedPrefixes: Set<String>,
    private val service: BridgeService?,
    private val budgetMs: Long,
    private val debugSlug: String?,
    /** A WebView to reuse instead of creating one. Null when none was available — a fresh `WebView` is created. */
    private val reuse: WebView? = null,
    /** Called on an "ok" end to keep the [WebView] for reuse; returning true keeps it. Null or false destroys it. */
    private val park: ((WebView) -> Boolean)? = null,
    private val onEnd: (BackgroundSession, String) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the budget timer or bridge work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var webView: WebView? = null
    private var bridge: DeftJsBridge? = null
    private var script: ScriptHandler? = null
    private var budgetJob: Job? = null
    var startedAt: Long = 0L
        private set
    var ended: Boolean = false
        private set

    /** Begin the session for [trigger]; returns false when the session already ran or the WebView
     *  runtime is unavailable. Asynchronous from here on: the page loads and the session ends via
     *  [deliver] past the budget, the budget timer, or [end]. */
    @Suppress("LongMethod")
    fun start(trigger: BackgroundTrigger): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper()) { "main thread only" }
        // Setting webView marks the session as started, so a second start, or one after end,
        // returns false.
        if (ended || webView != null) return false
        if (!DeftJsBridge.webViewSupported() || DeftWebViewConfig.isTooOld(context)) return false

        val view = reuse ?: WebView(context)
        webView = view
        // Only a freshly created WebView gets the profile applied; a reused one is taken as is.
        if (reuse == null) {
            DeftWebViewConfig.apply(view, false, DeftWebViewConfig.profileName(app.originId, app.origin))
            DeftWebViewConfig.applyPaymentRequest(view, false)
        }

        // Background bridge without UI callbacks: event delivery only.
        val b = DeftJsBridge(app = app, grantedPrefixes = grantedPrefixes, scope = scope, background = true)
        b.service = service
        b.attach(view)
        bridge = b

        // If reading the client script fails, script stays null and the session ends as "error".
        val clientJs = runCatching { DeftJsBridge.clientJs(context) }.getOrNull()
        script = clientJs?.let {
            runCatching {
                // The embed policy script runs after the bridge client, and only in documents from
                // app.origin.
                WebViewCompat.addDocumentStartJavaScript(view, it + EmbedScriptPolicy.js(policy.embedOrigins), setOf(app.origin))
            }.getOrNull()
        }

        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)

            // Background pages never navigate away.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

            // A renderer death ends this session as an error instead of taking down the app.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                RenderGone.log("BackgroundSession", app.id, detail)
                endGone(view)
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            // With no UI, every dialog is cancelled. Returning true marks it handled, so WebView
            // shows nothing.
            override fun onJsAlert(v: WebView?, u: String?, m: String?, r: JsResult?) = true.also { r?.cancel() }
            override fun onJsConfirm(v: WebView?, u: String?, m: String?, r: JsResult?) = true.also { r?.cancel() }
            override fun onJsPrompt(v: WebView?, u: String?, m: String?, d: String?, r: JsPromptResult?) =
                true.also { r?.cancel() }

            // Forward console findings to the debug log when a debug slug is set.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val slug = debugSlug
                if (slug != null && consoleMessage != null) {
                    WebViewFindings.fromConsole(consoleMessage)?.let { MyAppDebugLog.append(slug, it) }
                }
                // Returning false leaves WebView's default console handling in place.
                return false
            }
        }

        // The page's `navigator.onLine` reflects the current connectivity.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Connectivity is sampled once, at start. Later changes are not pushed to the page.
        view.setNetworkAvailable(cm?.activeNetwork != null)

        // The first trigger is handed to the bridge before the page load begins. Later triggers
        // arrive through deliver.
        b.dispatchEvent(TRIGGER_EVENT, triggerPayload(trigger))
        WebViewHostRuntime.backgroundStarted(view)
        // The clock starts only after the first dispatch. A startedAt of 0 means not started, and
        // deliver skips its budget check in that case.
        startedAt = SystemClock.elapsedRealtime()

        if (script == null) {
            // Without the bridge script the page never sees the trigger; end as an error.
            Log.w(TAG, "bridge script not injected for ${app.id}")
            // The session has already ended and onEnd has been called. Returning true tells the
            // caller that start took effect, not that it succeeded.
            end("error")
            return true
        }
        view.loadUrl(pageUrl(app.origin))

        // Wall-clock budget, checked in coarse ticks rather than one long delay.
        val deadline = startedAt + budgetMs
        budgetJob = scope.launch {
            while (true) {
                // The time left is recomputed on every tick. With a 2500 ms budget the loop waits
                // 1000, 1000, then 500 ms, and then times out.
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) break
                delay(left.coerceAtMost(BUDGET_CHECK_MS))
            }
            // This runs inside budgetJob, which end cancels. end has no suspension point, so it
            // still runs to completion.
            end("timeout")
        }
        return true
    }

    /** Deliver [trigger] to an already-[start]ed session. Returns false when the session is gone or
     *  past its budget. */
    fun deliver(trigger: BackgroundTrigger): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper()) { "main thread only" }
        if (ended) return false
        val b = bridge ?: return false
        // elapsedRealtime keeps counting through deep sleep, so the budget is measured in
        // wall-clock time.
        if (startedAt > 0 && SystemClock.elapsedRealtime() - startedAt >= budgetMs) {
            end("timeout")
            return false
        }
        b.dispatchEvent(TRIGGER_EVENT, triggerPayload(trigger))
        return true
    }

    /** End the session (idempotent): cancel the budget timer, unbind the bridge, stop page work, keep
     *  the WebView via [park] on "ok" or destroy it, and report the outcome ("ok" / "timeout" / "error"). */
    fun end(outcome: String) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "main thread only" }
        if (ended) return
        // This is set before any teardown, so a nested call to end, for example from park or
        // onEnd, returns at once.
        ended = true
        budgetJob?.cancel()
        budgetJob = null
        val view = webView
        // This is cleared first, so evaluate answers null from this point on.
        webView = null
        bridge?.detach(view)
        bridge = null
        runCatching { script?.remove() }
        script = null
        if (view != null) {
            WebViewHostRuntime.backgroundEnded(view)
            // Swapping in inert clients keeps the blank load below from reaching this session's
            // handlers. That includes the one that blocks navigation.
            view.webChromeClient = null
            view.webViewClient = WebViewClient()
            view.stopLoading()
            // Loading a blank page and clearing history means a parked view carries no page or
            // back history into its next use.
            view.loadUrl("about:blank")
            view.clearHistory()
            // Only a clean completion may be kept for reuse; everything else, or a refused park, destroys.
            val parked = outcome == "ok" && park?.invoke(view) == true
            if (!parked) view.destroy()
        }
        scope.cancel()
        onEnd(this, outcome)
    }

    /** Tear down a session whose [start] threw, without calling onEnd: the caller records the
     *  outcome itself. */
    fun abort() {
        if (ended) return
        ended = true
        budgetJob?.cancel()
        budgetJob = null
        // A reused view that start never took is destroyed too.
        val view = webView ?: reuse
        webView = null
        bridge?.detach(view)
        bridge = null
        runCatching { script?.remove() }
        script = null
        if (view != null) {
            // backgroundStarted ran only once startedAt was set.
            if (startedAt > 0) WebViewHostRuntime.backgroundEnded(view)
            runCatching { view.destroy() }
        }
        scope.cancel()
    }

    /** Ends the session as "error" after [dead]'s renderer died, skipping the page teardown that [end]
     *  does on a live view. Call only from `onRenderProcessGone`. */
    private fun endGone(dead: WebView) {
        // A death report for any view other than the current one is ignored.
        if (ended || webView !== dead) return
        ended = true
        budgetJob?.cancel()
        budgetJob = null
        webView = null
        bridge?.detach(dead)
        bridge = null
        // The handle is dropped without remove(), because the renderer that held the script is
        // gone.
        script = null
        WebViewHostRuntime.backgroundEnded(dead)
        // A dead view is never parked. It is always disposed.
        RenderGone.dispose(dead)
        scope.cancel()
        onEnd(this, "error")
    }

    /** Evaluate [js] in the background page and hand the string result to [callback]; null when
     *  there is no page. */
    fun evaluate(js: String, callback: (String?) -> Unit) {
        val view = webView
        if (view == null) {
            callback(null)
            return
        }
        // The callback runs later, when the page returns a result.
        view.evaluateJavascript(js) { callback(it) }
    }

    companion object {
        const val TRIGGER_EVENT = "background.trigger"
        private const val TAG = "BackgroundSession"
        private const val BUDGET_CHECK_MS = 1_000L

        /** The background page URL under [origin]. */
        fun pageUrl(origin: String): String = "${origin.trimEnd('/')}/_deft/v1/background.html"

        /** The `background.trigger` payload: the trigger name plus its payload as a JSON object (empty
         *  when the stored text isn't a JSON object). */
        fun triggerPayload(trigger: BackgroundTrigger): String {
            // Invalid text or any non-object value falls back to {}. For example, name "sync" with
            // payloadJson "[1]" gives {"trigger":"sync","payload":{}}.
            val payload = runCatching { Json.parseToJsonElement(trigger.payloadJson) as? JsonObject }
                .getOrNull() ?: JsonObject(emptyMap())
            return buildJsonObject {
                put("trigger", JsonPrimitive(trigger.name))
                put("payload", payload)
            }.toString()
        }
    }
}
