package app.deft.ime

import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat

import app.deft.DeftApp
import app.deft.background.BackgroundRunner
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.bridge.modules.ClipboardModule
import app.deft.catalog.Capability
import app.deft.data.InstalledWebApp
import app.deft.webview.CspPolicy
import app.deft.webview.DeftWebViewConfig
import app.deft.webview.EmbedScriptPolicy
import app.deft.webview.LocalOriginPathHandler
import app.deft.webview.WebViewHostRuntime
import app.deft.workspace.DepStore
import app.deft.workspace.OverlayStore

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deft's keyboard: an input method whose UI is the IME holder app's keyboard
 * page, loaded in a WebView.
 *
 * Per input session: [onStartInputView] decides between a web session
 * (everything except password fields) and a minimal native keyboard for
 * password fields. While the page is being built, or when no app holds the
 * keyboard, the same native keyboard is shown instead.
 */
class DeftInputMethodService : InputMethodService() {

    companion object {
        private const val TAG = "DeftInputMethod"

        /** The live service instance, weakly held; null when none exists. */
        @Volatile
        private var active: WeakReference<DeftInputMethodService>? = null

        /** The running IME service if it presents [webAppId]'s page, else
         *  null. */
        fun forPage(webAppId: String): DeftInputMethodService? =
            active?.get()?.takeIf { it.showsPageOf(webAppId) }

        /** The IME component name for [context]'s package. */
        fun component(context: Context): ComponentName =
            ComponentName(context, DeftInputMethodService::class.java)

        fun isEnabled(context: Context): Boolean = try {
            val me = component(context)
            context.getSystemService(InputMethodManager::class.java)
                ?.enabledInputMethodList
                ?.any { it.component == me } == true
        } catch (_: Throwable) {
            // Any failure while querying the IME list counts as not enabled.
            false
        }

        /** True only when Deft is the selected IME and enabled. Any failure
         *  while probing counts as not current. */
        fun isCurrent(context: Context): Boolean = try {
            // The secure setting may be null, and any exception counts as not current.
            ImeSpec.isImeId(
                Settings.Secure.getString(
                    context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
                ),
                context.packageName,
                DeftInputMethodService::class.java.name
            ) && isEnabled(context)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others. The Main dispatcher is used
     * because the jobs touch views.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var root: FrameLayout? = null
    private var nativeKeyboard: NativeKeyboard? = null

    private var webView: WebView? = null
    private var bridge: DeftJsBridge? = null
    private var script: ScriptHandler? = null
    private var holderId: String? = null
    private var loadJob: Job? = null
    private var destroyed = false

    /** The shown keyboard is the web page's. */
    private var webSession = false

    /** Initial state of the next session, awaiting a subscriber in the page. */
    private var pendingStart: String? = null

    /** Start payload of the current web session, kept for a rebuilt page. */
    private var sessionStart: String? = null

    /** Last onStartInputView facts for the page session. */
    private var action = "none"
    private var multiline = false

    /** Keyboard page height, dp. */
    private var heightDp = 260

    /** True while this window is on screen. */
    private var windowShown = false

    /** True while the current page is marked shown in [WebViewHostRuntime]. */
    private var shownInRuntime = false

    private class Target(
        val app: InstalledWebApp,
        val page: String,
        val assets: WebViewAssetLoader,
        val policy: CspPolicy,
        val prefixes: Set<String>
    )

    override fun onCreate() {
        super.onCreate()
        active = WeakReference(this)
    }

    /**
     * destroyed is set first so coroutines resuming after their IO step bail out. The load is
     * cancelled before teardown, and the scope only after teardown has run on the main thread.
     */
    override fun onDestroy() {
        destroyed = true
        loadJob?.cancel()
        teardown()
        scope.cancel()
        // Clear the static reference only if no newer service instance has replaced it.
        if (active?.get() === this) active = null
        super.onDestroy()
    }

    // Never switch to fullscreen (extract) mode.
    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onCreateInputView(): View {
        val frame = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root = frame
        // If the input view is recreated, the existing page moves into the new frame. The native
        // keyboard's view belonged to the old frame, so it is dropped.
        webView?.let { page ->
            (page.parent as? ViewGroup)?.removeView(page)
            frame.addView(page, webParams())
        }
        nativeKeyboard = null
        // Start a load only when there is no page and none is in flight.
        if (webView == null && loadJob == null) load()
        return frame
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        action = ImeSpec.actionName(info.imeOptions)
        multiline = ImeSpec.inputTypeName(info.inputType) == "multiline"

        if (ImeSpec.isPassword(info.inputType)) {
            // Security: never route credentials into the web page. NATIVE
            // keyboard, no page involvement in this session.
            webSession = false
            pendingStart = null
            showNative(NativeKeyboard.Reason.PASSWORD, ImeSpec.isNumberPassword(info.inputType))
            return
        }

        webSession = true
        val payload = ImeSpec.startPayload(info.inputType, info.imeOptions, info.packageName)
        sessionStart = payload
        // A page without a bridge cannot receive ime.start, so both must exist.
        if (webView != null && bridge != null) {
            showWeb()
            sendStart(payload)
        } else {
            // The payload is kept until a page is built and subscribes.
            pendingStart = payload
            showNative(NativeKeyboard.Reason.LOADING, false)
            if (loadJob == null) load()
        }
        // Every non-password session rechecks the holder, so a change of keyboard app rebuilds the
        // page.
        recheckHolder()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        endSession()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        endSession()
        super.onFinishInput()
    }

    // The page counts as shown only while the keyboard window is on screen.
    override fun onWindowShown() {
        super.onWindowShown()
        windowShown = true
        resumePage()
    }

    // Marks the current page shown in the runtime, once per window show.
    private fun resumePage() {
        val page = webView ?: return
        // This guard keeps wallpaperShown from being sent twice without a matching
        // wallpaperHidden.
        if (!shownInRuntime) {
            shownInRuntime = true
            WebViewHostRuntime.wallpaperShown(page)
        }
    }

    override fun onWindowHidden() {
        windowShown = false
        webView?.let {
            if (shownInRuntime) {
                shownInRuntime = false
                WebViewHostRuntime.wallpaperHidden(it)
            }
        }
        super.onWindowHidden()
    }

    private fun endSession() {
        val was = webSession
        webSession = false
        pendingStart = null
        // Only a session that was shown by the page gets an ime.finish event.
        if (!was) return
        val sink = bridge ?: return
        if (sink.hasSubscriber("ime.finish")) {
            sink.dispatchEvent("ime.finish", "{}")
        }
    }

    private fun sendStart(payload: String) {
        val sink = bridge ?: return
        if (sink.hasSubscriber("ime.start")) {
            pendingStart = null
            sink.dispatchEvent("ime.start", payload)
        } else {
            // No subscriber yet: keep the payload until the page subscribes
            // to ime.start.
            pendingStart = payload
        }
    }

    private fun webParams(): FrameLayout.LayoutParams {
        val dm = resources.displayMetrics
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            ImeSpec.heightPx(heightDp, dm.density, dm.heightPixels)
        )
    }

    private fun showWeb() {
        val frame = root ?: return
        val page = webView ?: return
        // The native keyboard is removed from the frame and a new one is created on the next
        // fallback.
        nativeKeyboard?.let { frame.removeView(it.view) }
        nativeKeyboard = null
        if (page.parent == null) frame.addView(page, webParams())
        page.visibility = View.VISIBLE
    }

    private fun showNative(reason: NativeKeyboard.Reason, numbers: Boolean) {
        val frame = root ?: return
        webView?.visibility = View.GONE
        val current = nativeKeyboard
        // An existing native keyboard is reset in place rather than re-added.
        if (current != null) {
            current.reset(reason, numbers)
            return
        }
        nativeKeyboard = NativeKeyboard(
            this,
            { text -> currentInputConnection?.commitText(text, 1) },
            { sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL) },
            {
                pressEnter()
            },
            { switchKeyboard() }
        ).also {
            it.reset(reason, numbers)
            frame.addView(it.view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    private fun pressEnter() {
        val id = ImeSpec.actionId(action)
        val ic = currentInputConnection ?: return
        // Single-line fields with an editor action get that action. Multiline fields, or fields
        // with no action, get a raw Enter key, which inserts a newline.
        if (id != null && !multiline) {
            ic.performEditorAction(id)
        } else {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
        }
    }

    /** Cycle away from Deft using the real system IME list: the previous IME
     *  handles the quick "back to last keyboard" gesture, otherwise move
     *  forward through all enabled IMEs. */
    private fun switchKeyboard(): Boolean = runCatching {
        // If there is no previous IME, move to the next one. Any exception counts as not switched.
        switchToPreviousInputMethod() || switchToNextInputMethod(false)
    }.getOrDefault(false)

    // ── typing, on behalf of the keyboard page ────────────────────────────

    private fun typingRefused(): String? =
        if (!webSession || currentInputConnection == null) "No text field is open" else null

    /**
     * Each typing call returns null on success or a refusal message. The input connection's own
     * result is discarded.
     */
    fun commitText(text: String): String? = typingRefused()
        ?: currentInputConnection?.commitText(text, 1).let { null }

    fun deleteBefore(n: Int): String? = typingRefused()
        ?: currentInputConnection?.let { ic ->
            if (ic.getSelectedText(0)?.isNotEmpty() == true) {
                // With text selected, the selection is replaced by nothing, and n is ignored.
                ic.commitText("", 1) // replace an active selection
            } else ic.deleteSurroundingTextInCodePoints(n, 0)
        }.let { null }

    fun sendKey(code: Int): String? = typingRefused()
        ?: when (code) {
            KeyEvent.KEYCODE_ENTER -> pressEnter()
            else -> sendDownUpKeyEvents(code)
        }.let { null }

    fun setComposing(text: String): String? = typingRefused()
        ?: currentInputConnection?.setComposingText(text, 1).let { null }

    fun finishComposing(): String? = typingRefused()
        ?: currentInputConnection?.finishComposingText().let { null }

    /** Hides this keyboard. */
    fun hide(): String? = typingRefused()
        ?: run {
            requestHideSelf(0)
            null
        }

    fun switchFromPage(): Boolean = switchKeyboard()

    fun setHeight(dp: Int) {
        heightDp = dp
        // Takes effect at once on a live page. Otherwise heightDp is used when the page is next
        // added.
        webView?.layoutParams = webParams()
    }

    fun showsPageOf(webAppId: String): Boolean = holderId == webAppId && bridge != null

    /** Dispatches [event] to the page if it belongs to [webAppId] and
     *  subscribes to it. */
    fun deliver(webAppId: String, event: String, payloadJson: String) {
        val sink = bridge ?: return
        // Events for another app's page, or ones the page does not subscribe to, are dropped
        // silently.
        if (holderId != webAppId || !sink.hasSubscriber(event)) return
        sink.dispatchEvent(event, payloadJson)
    }

    // ── page lifecycle / reconciliation ───────────────────────────────────

    private fun recheckHolder() {
        scope.launch {
            val now = withContext(Dispatchers.IO) { currentHolder() }
            // Checked again after the IO hop: the service may have been destroyed, or a load may
            // have started, while the holder was being read.
            if (destroyed || loadJob != null) return@launch
            if (now != holderId) {
                teardown()
                if (webSession) {
                    pendingStart = sessionStart
                    showNative(NativeKeyboard.Reason.LOADING, false)
                }
                load()
            }
        }
    }

    private suspend fun currentHolder(): String? {
        val repo = DeftApp.instance.repository
        // Throws if the IME capability has no exclusive group.
        return repo.specialHolder(Capability.IME.exclusiveGroup!!)
    }

    private fun load() {
        if (destroyed || loadJob != null) return
        loadJob = scope.launch {
            try {
                val target = withContext(Dispatchers.IO) { resolve() }
                if (destroyed) return@launch
                // A null target (no holder, or no usable keyboard page) and a failed build both
                // end here, in teardown and the native NO_APP keyboard.
                if (target?.let(::build) == true) {
                    if (webSession) {
                        showWeb()
                        pendingStart?.let { sendStart(it) }
                    }
                } else {
                    teardown()
                    if (webSession) showNative(NativeKeyboard.Reason.NO_APP, false)
                }
            } finally {
                // Cleared on every exit, including cancellation, so later load() and
                // recheckHolder() calls are not blocked forever.
                loadJob = null
            }
        }
    }

    private suspend fun resolve(): Target? {
        val repo = DeftApp.instance.repository
        val id = currentHolder() ?: return null
        val app = repo.getApp(id) ?: return null
        // The holder must itself declare the IME capability, or no page is built.
        if (!app.requiredCapabilities.contains(Capability.IME)) return null
        val keyboard = repo.keyboardFor(app)
        val page = keyboard?.page
        if (page == null) return null
        val dir = BackgroundRunner.servingDir(app) ?: return null
        val policy = repo.cspPolicyFor(app)
        val prefixes = BackgroundRunner.grantedPrefixesOf(repo, app)
        val assets = LocalOriginPathHandler.loader(
            dir, LocalOriginPathHandler.hostOfOrigin(app.origin), policy,
            OverlayStore.dir(DeftApp.instance, app.id),
            DepStore.root(DeftApp.instance)
        )
        return Target(app, page, assets, policy, prefixes)
    }

    /** Builds the hidden keyboard page for [t]; false when WebView is unusable
     *  or the bridge script could not be injected. */
    private fun build(t: Target): Boolean {
        if (!DeftJsBridge.webViewSupported() || DeftWebViewConfig.isTooOld(this)) return false
        val frame = root ?: return false
        val view = WebView(this).apply { setBackgroundColor(Color.BLACK) }
        val profile = DeftWebViewConfig.profileName(t.app.originId, t.app.origin)
        DeftWebViewConfig.apply(view, false, profile)
        // Payment Request stays off for the keyboard page.
        DeftWebViewConfig.applyPaymentRequest(view, false)
        val sink = DeftJsBridge(
            app = t.app, grantedPrefixes = t.prefixes, scope = scope,
            runCapability = Capability.IME
        )
        // Shares the running bridge service, if any.
        sink.service = BridgeService.instanceOrNull()
        // A page that subscribes to ime.start after the session began still gets the pending start
        // payload.
        sink.onSubscribe = { event ->
            if (event == "ime.start" && webSession) pendingStart?.let(::sendStart)
        }
        sink.attach(view)

        val js = runCatching { DeftJsBridge.clientJs(this) }.getOrNull()
        val handler = js?.let {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(
                    view, it + EmbedScriptPolicy.js(t.policy.embedOrigins),
                    setOf(t.app.origin)
                )
            }.onFailure { e ->
                Log.w(TAG, "bridge script not injected for ${t.app.id}", e)
            }.getOrNull()
        }
        // Without the bridge script the page is discarded before it is ever stored or added to the
        // frame.
        if (handler == null) {
            sink.detach(view)
            view.destroy()
            return false
        }
        webView = view
        bridge = sink
        script = handler
        holderId = t.app.id
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? = t.assets.shouldInterceptRequest(request.url)

            // A dead renderer falls back to the native keyboard while a web
            // session is open.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "IME page renderer died (crashed=${detail.didCrash()})")
                scope.launch {
                    // A late callback from a page that was already replaced or torn down must not
                    // tear down the current page.
                    if (this@DeftInputMethodService.webView !== view) return@launch
                    teardown()
                    if (!destroyed && webSession) {
                        showNative(NativeKeyboard.Reason.NO_APP, false)
                    }
                }
                // Returning true reports the crash as handled, so WebView does not kill the app
                // process along with the renderer.
                return true
            }
        }
        view.webChromeClient = DeftWebViewConfig.blockingChrome()

        // A keyboard is not focusable: it must never take input focus from
        // the app being typed into.
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // This network state is read once, at build time.
        view.setNetworkAvailable(connectivity?.activeNetwork != null)
        // The page stays hidden until showWeb() runs for a web session.
        view.visibility = View.GONE
        frame.addView(view, webParams())
        view.loadUrl(t.app.origin.trimEnd('/') + t.page)
        // The window may already be on screen; mark the new page shown.
        if (windowShown) resumePage()
        return true
    }

    private fun teardown() {
        val view = webView
        val id = holderId
        // Fields are cleared before detaching, so renderer callbacks for this view fail the
        // identity check.
        webView = null
        holderId = null
        bridge?.detach(view)
        bridge = null
        // A failed script removal must not stop the rest of teardown.
        runCatching { script?.remove() }
        script = null
        // Stop clipboard work tied to this keyboard page.
        id?.let { ClipboardModule.stopIme(it) }
        if (view != null) {
            // Report hidden before gone, so the runtime never keeps a destroyed page marked as
            // shown.
            if (shownInRuntime) {
                shownInRuntime = false
                WebViewHostRuntime.wallpaperHidden(view)
            }
            WebViewHostRuntime.wallpaperGone(view)
            (view.parent as? ViewGroup)?.removeView(view)
            // Clear the clients first, so the dying view fires no more callbacks into this
            // service.
            view.webChromeClient = null
            view.webViewClient = WebViewClient()
            view.stopLoading()
            view.loadUrl("about:blank")
            view.destroy()
        }
    }
}
