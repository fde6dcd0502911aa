package app.deft.agent

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.javascriptengine.IsolateStartupParameters
import androidx.javascriptengine.JavaScriptSandbox
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat

import app.deft.DeftApp
import app.deft.background.BackgroundRunner
import app.deft.bridge.BridgeConfirms
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.bridge.RunContext
import app.deft.data.InstalledWebApp
import app.deft.registry.DeftTool
import app.deft.webview.CspPolicy
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.EmbedScriptPolicy
import app.deft.webview.LocalOriginPathHandler
import app.deft.webview.WebViewHostRuntime
import app.deft.workspace.DepStore
import app.deft.workspace.MergedAppTree
import app.deft.workspace.OverlayStore

import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Runs an app's tool handler, either in the app's own page (a hidden WebView on
 * the app's origin that answers over a web message listener) or in a JavaScript
 * isolate with a 4 MB heap and a 300 ms time limit. Calls are serialized by
 * [mutex]; after [IDLE_MS] without a call the page and the sandbox are closed.
 */
class ToolRunner(context: Context) {

    private val context: Context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val mutex = Mutex()
    private var sandbox: JavaScriptSandbox? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val idleClose = Runnable { closeNow() }
    /**
     * Only changed under mutex.
     */
    private var seq = 0

    /** The live page tool, or null. Main-thread only. */
    private var page: Page? = null

    private class Page(
        val app: InstalledWebApp,
        val stamp: Long,
        val view: WebView,
        val bridge: DeftJsBridge,
        var script: ScriptHandler?,
    ) {
        var dead = false
        val ready = CompletableDeferred<Unit>()
        val pending = HashMap<Int, CompletableDeferred<JsonObject>>()
    }

    /** Run [tool]'s handler inside the app's WebView. Returns its raw JSON result. */
    suspend fun callPage(app: InstalledWebApp, tool: DeftTool, paramsJson: String): String =
        mutex.withLock {
            // The idle timer must not close the page while a call runs.
            withContext(Dispatchers.Main) { main.removeCallbacks(idleClose) }
            try {
                val dir = BackgroundRunner.servingDir(app)
                    ?: throw ToolFailure("this app has no files to run")
                val stamp = withContext(Dispatchers.IO) { filesStamp(app, dir) }
                val stage = android.os.SystemClock.elapsedRealtime()
                val p = ensurePage(app, dir, stamp)
                val id = ++seq
                val answer = CompletableDeferred<JsonObject>()
                withContext(Dispatchers.Main) {
                    p.pending[id] = answer
                    // If the page never defined deftToolCall, nothing answers and the call ends by
                    // timeout. Both arguments are passed as JS string literals, so the params
                    // arrive as a JSON string.
                    p.view.evaluateJavascript(
                        "window.deftToolCall && window.deftToolCall($id, ${quote(tool.fn)}, ${quote(paramsJson)})",
                        null,
                    )
                }
                // The 10 s budget counts from before the page is prepared; time in
                // which a confirmation for this app is open does not count.
                val reply = awaitActive(answer, stage, app.id) { p.dead }
                // Once the id is removed, a late reply finds no entry in onMessage and is dropped.
                withContext(Dispatchers.Main) { p.pending.remove(id) }
                if (reply == null) {
                    // Only the current page is destroyed. Another page may already have replaced
                    // p, and on a plain timeout the page is kept for the next call.
                    withContext(Dispatchers.Main) { if (p.dead && page === p) destroyPage() }
                    throw ToolFailure(
                        if (p.dead) "the tool page died (its renderer was killed); try again"
                        else "tool did not finish within 10 s",
                    )
                }
                val ok = reply["ok"]
                // Anything other than ok=true counts as a failure, including a missing ok. A
                // missing error falls back to a generic message.
                if (ok !is JsonPrimitive || ok.booleanOrNull != true) {
                    throw ToolFailure((reply["error"] as? JsonPrimitive)?.contentOrNull ?: "tool failed")
                }
                (reply["json"] as? JsonPrimitive)?.contentOrNull ?: "null"
            } finally {
                // NonCancellable: the idle timer is re-armed even when the caller
                // was cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    main.removeCallbacks(idleClose)
                    main.postDelayed(idleClose, IDLE_MS)
                }
            }
        }

    /** Run [tool]'s handler inside an isolate. Returns its raw JSON result. */
    suspend fun callIsolate(source: String, tool: DeftTool, paramsJson: String): String =
        mutex.withLock {
            // The idle timer must not close the sandbox while a call runs.
            withContext(Dispatchers.Main) { main.removeCallbacks(idleClose) }
            try {
                if (!isolateSupported()) throw ToolFailure(ISOLATE_UNSUPPORTED)
                val code = IsolateScript.build(source, tool.fn, paramsJson)

                // The sandbox is created lazily and reused across calls until the idle close or a
                // failed isolate creation.
                val box = sandbox ?: createSandbox().also { fresh ->
                    // Without a heap limit a handler's memory would be unbounded,
                    // so such an engine is refused.
                    if (!fresh.isFeatureSupported(JavaScriptSandbox.JS_FEATURE_ISOLATE_MAX_HEAP_SIZE)) {
                        // A refused sandbox is closed and never stored.
                        runCatching { fresh.close() }
                        throw ToolFailure(ISOLATE_UNSUPPORTED)
                    }
                    sandbox = fresh
                }
                val isolate = try {
                    box.createIsolate(
                        IsolateStartupParameters().apply {
                            // 4_194_304 bytes is 4 MB and 65_536 is 64 KB, matching the messages
                            // in isolateMessage.
                            maxHeapSizeBytes = 4_194_304L
                            maxEvaluationReturnSizeBytes = 65_536
                        },
                    )
                } catch (t: Throwable) {
                    // A sandbox that cannot create an isolate is closed, so the
                    // next call opens a fresh one.
                    runCatching { box.close() }
                    // Cleared, so the next call creates a fresh sandbox.
                    sandbox = null
                    throw ToolFailure("the isolate engine is not available: ${t.message ?: t.javaClass.simpleName}")
                }
                try {
                    val result = try {
                        withTimeoutOrNull(300L) { isolate.evaluateJavaScriptAsync(code).await() }
                    } catch (t: ToolFailure) {
                        throw t
                    } catch (t: CancellationException) {
                        throw t
                    } catch (t: Throwable) {
                        throw ToolFailure(isolateMessage(t))
                    }
                    // withTimeoutOrNull gives null only when the 300 ms ran out.
                    result ?: throw ToolFailure("isolate handler used more than its 300 ms of time")
                } finally {
                    // An isolate is never reused across calls.
                    runCatching { isolate.close() }
                }
            } finally {
                // NonCancellable: the idle timer is re-armed even when the caller
                // was cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    main.removeCallbacks(idleClose)
                    main.postDelayed(idleClose, IDLE_MS)
                }
            }
        }

    /** Close everything; runs on the main thread, posting there when called from another. */
    fun close() {
        fun all() {
            main.removeCallbacks(idleClose)
            closeNow()
            // Cancelled last, after the page whose bridge uses this scope is destroyed.
            scope.cancel()
        }
        // Callable from any thread.
        if (Looper.myLooper() == Looper.getMainLooper()) all() else main.post { all() }
    }

    private fun closeNow() {
        destroyPage()
        runCatching { sandbox?.close() }
        sandbox = null
    }

    // ---- Page tool -------------------------------------------------------------------

    /** The live page if it still serves [app] at [stamp]; otherwise a fresh one. */
    private suspend fun ensurePage(app: InstalledWebApp, dir: File, stamp: Long): Page {
        val live = withContext(Dispatchers.Main) { page }
        // A change to the app or its files forces a fresh page, and so does a dead page.
        if (live != null && !live.dead && live.app.id == app.id && live.stamp == stamp) return live
        // A stale page is torn down before its replacement is built.
        if (live != null) withContext(Dispatchers.Main) { if (page === live) destroyPage() }

        val repo = DeftApp.instance.repository
        val policy = repo.cspPolicyFor(app)
        val prefixes = BackgroundRunner.grantedPrefixesOf(repo, app)
        val host = LocalOriginPathHandler.hostOfOrigin(app.origin)
        val assets = LocalOriginPathHandler.loader(dir, host, policy, OverlayStore.dir(context, app.id), DepStore.root(context))
        // The service may still be starting; the page is created without it if
        // it does not come up in time.
        val service = awaitService()

        val fresh = withContext(Dispatchers.Main) { createPage(app, stamp, assets, policy, prefixes, service) }
            ?: throw ToolFailure("this device's WebView cannot run app tools")
        // The page must post its ready message within 10 s.
        if (withTimeoutOrNull(10_000L) { fresh.ready.await() } != null) return fresh

        // Only destroyed if it is still the current page.
        withContext(Dispatchers.Main) { if (page === fresh) destroyPage() }
        throw ToolFailure("the tool page did not start")
    }

    /** Wait for the bridge service, or null if it cannot be reached in a moment. */
    private suspend fun awaitService(): BridgeService? {
        BridgeService.instanceOrNull()?.let { return it }
        BridgeService.start(context)
        // Forty polls of 50 ms wait about 2 s before one last check.
        repeat(40) {
            BridgeService.instanceOrNull()?.let { return it }
            kotlinx.coroutines.delay(50)
        }
        return BridgeService.instanceOrNull()
    }

    /** Main-thread: build the page. Null when this device has no usable WebView. */
    private fun createPage(
        app: InstalledWebApp,
        stamp: Long,
        assets: WebViewAssetLoader,
        policy: CspPolicy,
        prefixes: Set<String>,
        service: BridgeService?,
    ): Page? {
        if (!DeftJsBridge.webViewSupported()) return null
        // A WebView too old for the bridge cannot run a tool page.
        if (DeftWebViewConfig.isTooOld(context)) return null
        val view = WebView(context)
        val profileName = DeftWebViewConfig.profileName(app.originId, app.origin)
        // A tool page never takes payments.
        DeftWebViewConfig.apply(view, false, profileName)
        DeftWebViewConfig.applyPaymentRequest(view, false)
        val bridge = DeftJsBridge(app, prefixes, scope, context = RunContext.TOOL)
        bridge.service = service
        bridge.attach(view)

        val p = Page(app, stamp, view, bridge, null)
        // The bridge client plus the embed policy script, injected at document start.
        val script = runCatching {
            // Restricted to app.origin. A null result means nothing was injected; the page still
            // loads without the bridge client.
            WebViewCompat.addDocumentStartJavaScript(
                view,
                DeftJsBridge.clientJs(context) + EmbedScriptPolicy.js(policy.embedOrigins),
                setOf(app.origin),
            )
        }.getOrNull()
        p.script = script

        // Only main-frame messages from app.origin are read.
        WebViewCompat.addWebMessageListener(view, PORT, setOf(app.origin)) { _, msg, _, isMainFrame, _ ->
            if (isMainFrame) onMessage(p, msg.data)
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)

            // Returning true cancels any navigation whose URL does not start with app.origin.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !request.url.toString().startsWith(app.origin)

            // Returning true keeps the app's process alive. A page that is no longer current is
            // only marked dead, which awaitActive sees.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (page === p) destroyPage() else p.dead = true
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                Log.d(TAG, "${app.id}: ${message.message()}")
                return true
            }
        }
        // Tell the page whether the device is online.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // No ConnectivityManager or no active network means offline.
        view.setNetworkAvailable(cm?.activeNetwork != null)
        WebViewHostRuntime.backgroundStarted(view)
        // Set before loading, so callbacks that compare against page see this one.
        page = p

        if (script == null) Log.w(TAG, "bridge script not injected for ${app.id}")
        view.loadUrl("${app.origin.trimEnd('/')}/_deft/v1/tool.html")
        return p
    }

    /** Main-thread: one reply from the page. */
    private fun onMessage(p: Page, raw: String?) {
        raw ?: return
        // Malformed or non-object messages are ignored.
        val obj = runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return
        if (obj["ready"] != null) {
            p.ready.complete(Unit)
            return
        }
        val id = (obj["id"] as? JsonPrimitive)?.intOrNull ?: return
        // Unknown or already-removed ids are dropped.
        p.pending.remove(id)?.complete(obj)
    }

    /** Fail every queued call — a page that is gone is not going to answer. */
    private fun failPending(p: Page, message: String) {
        val failed = JsonObject(mapOf("ok" to JsonPrimitive(false), "error" to JsonPrimitive(message)))
        // Waiters receive an ok=false reply carrying the message, which callPage rethrows as a
        // ToolFailure.
        p.pending.values.forEach { it.complete(failed) }
        p.pending.clear()
    }

    /** Main-thread: tear the page down completely. */
    private fun destroyPage() {
        val p = page ?: return
        // page is cleared and dead set before the waiters are failed, so they observe a closed
        // page.
        page = null
        p.dead = true
        failPending(p, "the tool page was closed")
        runCatching { p.script?.remove() }
        p.script = null
        val view = p.view
        runCatching { p.bridge.detach(view) }
        WebViewHostRuntime.backgroundEnded(view)
        runCatching { WebViewCompat.removeWebMessageListener(view, PORT) }
        view.webChromeClient = null
        // A plain client replaces the old one, so p's interception and render-gone handling do not
        // run during teardown.
        view.webViewClient = WebViewClient()
        view.stopLoading()
        view.loadUrl("about:blank")
        view.destroy()
    }

    /**
     * Wait for [answer]. The handler has 10 s counted from [started], not counting
     * time in which a confirmation for [appId] is open; [MAX_WAIT_MS] bounds the
     * wait regardless. Null on timeout or once [dead] reports the page gone.
     */
    private suspend fun awaitActive(
        answer: CompletableDeferred<JsonObject>,
        started: Long,
        appId: String,
        dead: () -> Boolean,
    ): JsonObject? {
        // Time already spent preparing the page counts against the 10 s. If the page took 3 s to
        // start, the handler has about 7 s left.
        var active = SystemClock.elapsedRealtime() - started
        var last = SystemClock.elapsedRealtime()
        val begin = last
        // The loop body always runs once, so even with the budget already used up the answer is
        // checked and one poll is made before null is returned.
        do {
            // A completed answer wins over a dead page, so a reply that arrived before the
            // renderer died is still used.
            if (answer.isCompleted) return answer.await()
            // MAX_WAIT_MS counts from the start of the wait and includes confirmation time, so an
            // open confirmation cannot hold the call past 150 s.
            if (dead() || SystemClock.elapsedRealtime() - begin > MAX_WAIT_MS) return null
            delay(POLL_MS)
            val now = SystemClock.elapsedRealtime()
            // Active time advances in steps of about POLL_MS, and only while no confirmation for
            // this app is open.
            if (!BridgeConfirms.pendingFor(appId)) active += now - last
            last = now
        } while (active < 10_000L)
        return null
    }

    /** A stamp that changes when the app's served files change. */
    private fun filesStamp(app: InstalledWebApp, dir: File): Long {
        val tree = MergedAppTree(dir, OverlayStore.dir(context, app.id))
        var stamp = 0L
        for ((rel, file) in tree.files()) {
            // The stamp changes when a path, modification time or length changes. It also depends
            // on the order in which tree.files() yields entries. An empty tree gives 0, and Long
            // overflow wraps silently.
            stamp = 31 * stamp + rel.hashCode() + file.lastModified() + file.length()
        }
        return stamp
    }

    // ---- Isolate tool ----------------------------------------------------------------

    private suspend fun createSandbox(): JavaScriptSandbox =
        withContext(Dispatchers.Main) { JavaScriptSandbox.createConnectedInstanceAsync(context).await() }

    /** A short, plain message for the app to render. */
    private fun isolateMessage(t: Throwable): String {
        // One line, at most 300 characters.
        val text = (t.message ?: t.javaClass.simpleName).replace('\n', ' ').take(300)
        // The engine's limit errors get a plain wording; the timeout is worded at
        // the call site.
        return when (t.javaClass.simpleName) {
            "MemoryLimitExceededException" -> "isolate handler used more than 4 MB of memory"
            "EvaluationResultSizeLimitExceededException" -> "isolate handler returned more than 64 KB"
            else -> text
        }
    }

    companion object {
        private const val TAG = "ToolRunner"

        const val IDLE_MS = 60_000L

        /** Upper bound on waiting for a page reply, however long confirmations keep it open. */
        private const val MAX_WAIT_MS = 150_000L

        private const val POLL_MS = 100L

        /** The bridge port the tool page posts its replies on. */
        const val PORT = "deftTool"

        const val ISOLATE_UNSUPPORTED =
            "isolate tools are not supported on this device (no JavaScript isolate with a heap limit); the app's tool cannot run here"

        /** False when this device cannot run a JavaScript sandbox. */
        fun isolateSupported(): Boolean = try {
            // An exception from the check counts as unsupported.
            JavaScriptSandbox.isSupported()
        } catch (_: Throwable) {
            false
        }

        /**
         * Yields a JSON string literal with quotes and backslashes escaped, for embedding in
         * script text.
         */
        fun quote(text: String): String = JsonPrimitive(text).toString()
    }
}
