package app.deft.webview

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

import app.deft.DeftApp
import app.deft.workspace.DeftPaths
import app.deft.workspace.MergedAppTree

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

import org.json.JSONObject

/**
 * Headless lint. The JS rules engine runs inside a zero-size WebView. One page is
 * created lazily and kept alive; each run injects the file map and calls
 * globalThis.deftLint.run, shipping the result back through evaluateJavascript.
 * Serialized so concurrent runs never interleave on the page.
 */
object DeftLintEngine {

    private val lock = Mutex()
    private var view: WebView? = null
    private var ready: CompletableDeferred<Unit>? = null
    private var usedAt: Long = 0L
    @Volatile
    private var catalogJson: String? = null
    private var pending: CancellableContinuation<String?>? = null

    private const val IDLE_MS = 60_000L
    private const val ORIGIN = "https://lint.app.deft.internal/"
    private const val TIMEOUT_MS = 5_000L

    private val TEXT = setOf("js", "html", "htm", "css", "json", "svg", "md", "txt")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Collect the map of project files for lint. A file matching
     * [DeftPaths.isWasmFileName] lands in the map with an empty string as content;
     * text files within the size limit are included with their contents.
     */
    fun collect(root: File): Map<String, String> = collect(MergedAppTree(root, null))

    /** Collect a merged app view. */
    fun collect(tree: MergedAppTree): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((rel, f) in tree.files()) {
            val name = f.name
            if (DeftPaths.isWasmFileName(name)) {
                out[rel] = ""
                continue
            }
            val ext = f.extension.lowercase()
            if (ext !in TEXT) continue
            if (f.length() > DeftPaths.active.maxTextBytes) continue
            // An unreadable text file stays in the map with empty content rather than being
            // dropped.
            out[rel] = runCatching { f.readText() }.getOrDefault("")
        }
        return out
    }

    /**
     * Collect one project file as a map of path to contents. A wasm file keeps its
     * empty-string form, as in [collect]. A path that escapes the root (`..') or does
     * not point at a file yields an empty map.
     */
    fun collectOne(root: File, relative: String): Map<String, String> = collectOne(MergedAppTree(root, null), relative)

    fun collectOne(tree: MergedAppTree, relative: String): Map<String, String> {
        val rel = relative.replace('\\', '/').trimStart('/')
        // This rejects any path containing "..", including names such as "a..b".
        if (rel.isEmpty() || rel.contains("..")) return emptyMap()
        val f = tree.resolve(rel) ?: return emptyMap()
        val name = f.name
        if (DeftPaths.isWasmFileName(name)) return mapOf(rel to "")
        val ext = f.extension.lowercase()
        if (ext !in TEXT) return emptyMap()
        if (f.length() > DeftPaths.active.maxTextBytes) return emptyMap()
        return mapOf(rel to runCatching { f.readText() }.getOrDefault(""))
    }

    /**
     * Run the validator over files with the given [profile]. [packageBytes] is passed
     * to the page along with the other limits. A missing or unreadable result becomes
     * an FL999 "lint timeout" warning.
     */
    suspend fun run(context: Context, files: Map<String, String>, profile: String, packageBytes: Long = DeftPaths.active.maxPackageBytes): String =
        lock.withLock {
            val app = context.applicationContext
            val payload = JSONObject().apply {
                put("profile", profile)
                // The cast selects the JSONObject(Map) constructor.
                put("files", JSONObject(files as Map<*, *>))
                catalog(app)?.let { put("catalog", JSONObject(it)) }
                val limits = DeftPaths.active
                put("limits", JSONObject().apply {
                    put("textBytes", limits.maxTextBytes)
                    put("maxFiles", limits.maxFiles)
                    put("packageBytes", packageBytes)
                })
            }
            // The payload's toString() is a JSON object literal, so it is spliced straight into
            // the call. Any exception thrown by the rules engine is returned as an FL999 warning
            // carrying the error message.
            val js = "(function(){try{return JSON.stringify(globalThis.deftLint.run(" +
                payload + "));}catch(e){return JSON.stringify([{id:'FL999',severity:'warning',path:'',line:1,col:1,message:String(e)}]);}})()"
            // The WebView is created and driven only on the main thread.
            val raw = withContext(Dispatchers.Main) {
                val wv = ensure(app) ?: return@withContext null
                // This is a fresh token for each run, so resume and pause calls pair up. The
                // finally block releases it even on a timeout or crash.
                val owner = Any()
                try {
                    WebViewHostRuntime.ownerResumed(owner, wv)
                    usedAt = System.currentTimeMillis()
                    eval(wv, js)
                } finally {
                    releaseOwner(owner, wv)
                }
            }
            // A null from unwrap (no page, a crashed renderer, a timeout or an empty result)
            // becomes a single FL999 "lint timeout" warning.
            unwrap(raw) ?: "[{\"id\":\"FL999\",\"severity\":\"warning\",\"path\":\"\",\"line\":1,\"col\":1,\"message\":\"lint timeout\"}]"
        }

    /** [run] on the application context; null when the engine yields nothing. */
    suspend fun lint(files: Map<String, String>, profile: String): String? =
        run(DeftApp.instance, files, profile)

    private fun catalog(context: Context): String? {
        // Once read, the catalog is cached. A failed read is not cached and is retried on the next
        // run.
        catalogJson?.let { return it }
        return runCatching {
            context.assets.open("agent/bridge-catalog.json").bufferedReader().use { it.readText() }
        }.getOrNull()?.also { catalogJson = it }
    }

    private suspend fun ensure(context: Context): WebView? {
        val now = System.currentTimeMillis()
        view?.let {
            // A page idle for more than 60 s is destroyed and rebuilt on this run. Idle time
            // counts from the start of the last run.
            if (now - usedAt > IDLE_MS) {
                it.destroy(); view = null; ready = null
            }
        }
        view?.let { return it }

        val host = ContextThemeWrapper(context, android.R.style.Theme)
        val js = context.assets.open("lint/deft-lint.js").bufferedReader().use { it.readText() }
        val html = "<!doctype html><meta charset=\"utf-8\"><script>$js</script>"
        val wv = WebView(host).apply {
            settings.javaScriptEnabled = true
            settings.blockNetworkLoads = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Keep the offscreen page resumed and give it a 1x1 layout.
            onResume()
            layout(0, 0, 1, 1)
            measure(
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY)
            )
        }
        val loaded = CompletableDeferred<Unit>()
        ready = loaded
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (!loaded.isCompleted) loaded.complete(Unit)
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                RenderGone.log("DeftLintEngine", "lint page", detail)
                // Only a crash of the current page clears shared state. A page that was already
                // replaced must not null out its successor.
                val running = DeftLintEngine.view === wv
                if (running) {
                    DeftLintEngine.view = null
                    DeftLintEngine.ready = null
                }
                if (running) {
                    // Resume a waiting eval with null right away, so the run reports FL999 instead
                    // of waiting out the 5 s timeout.
                    pending?.takeIf { it.isActive }?.resume(null)
                    pending = null
                    // Also unblocks ensure() if it is still waiting for the page to load.
                    if (!loaded.isCompleted) loaded.complete(Unit)
                }
                RenderGone.dispose(wv)
                return true
            }
        }
        view = wv
        val owner = Any()
        WebViewHostRuntime.ownerResumed(owner, wv)
        // The lint script is inlined into the page, which is served under a fixed origin.
        wv.loadDataWithBaseURL(ORIGIN, html, "text/html", "utf-8", null)
        val finished = try {
            withTimeoutOrNull(TIMEOUT_MS) { loaded.await() }
        } finally {
            releaseOwner(owner, wv)
        }
        // A page replaced while loading is not this run's page; report a miss so the
        // caller falls back to FL999.
        if (view !== wv) return null
        // A load that did not finish within 5 s is torn down, so the next run starts from a fresh
        // page.
        if (finished == null) {
            wv.destroy(); view = null; ready = null
            return null
        }
        return wv
    }

    private fun releaseOwner(owner: Any, wv: WebView) {
        // A failure while releasing is swallowed so it cannot replace the lint result.
        runCatching { WebViewHostRuntime.ownerPaused(owner, wv) }
    }

    private suspend fun eval(wv: WebView, source: String): String? =
        withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine<String?> { cont ->
                pending = cont
                // After a timeout cancels the wait, drop the reference so a later crash cannot
                // resume a finished continuation.
                cont.invokeOnCancellation { if (pending === cont) pending = null }
                // A result that arrives after the timeout is ignored.
                wv.evaluateJavascript(source) { result ->
                    if (cont.isActive) cont.resume(result)
                }
            }
        }

    private fun unwrap(raw: String?): String? {
        // evaluateJavascript hands back the script's result encoded as JSON, and "null" when there
        // is no value. The script returns a JSON string, so raw looks like "\"[]\"": parsing gives
        // a JsonPrimitive whose content is the array text "[]".
        if (raw.isNullOrBlank() || raw == "null") return null
        val element = runCatching { json.parseToJsonElement(raw) }.getOrNull() ?: return null
        return if (element is JsonPrimitive) element.content else element.toString()
    }

    suspend fun close() {
        lock.withLock {
            // Destroy under the lock on the main thread, so it never races an in-flight run.
            withContext(NonCancellable + Dispatchers.Main) {
                view?.destroy(); view = null; ready = null
            }
        }
    }

}
