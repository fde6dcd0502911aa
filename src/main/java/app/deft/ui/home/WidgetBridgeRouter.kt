package app.deft.ui.home

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import app.deft.bridge.GrantedPrefixes
import app.deft.bridge.RunContext
import app.deft.data.InstalledWebApp
import app.deft.ui.host.WebViewHostActivity
import app.deft.webview.MyAppDebugLog
import app.deft.webview.WebViewFinding
import app.deft.webview.WebViewFindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Routes the `jsBridge` web messages of the widget frames on the home canvas. Each frame's
 * sender is read off [WebViewCompat.addWebMessageListener]'s `sourceOrigin`, checked by
 * [WidgetRouting] against the placed apps given to [setApps], and handed to that frame's
 * own [DeftJsBridge], one slot per reply proxy.
 *
 * Every routing decision is made by [WidgetRouting]; this class moves the verdicts and
 * messages and wires the collaborators. Callbacks run on the UI thread, and `scope` runs
 * on Main.
 */
@Suppress(
  "TooManyFunctions",
  "TooGenericExceptionCaught",
  "ReturnCount",
)
class WidgetBridgeRouter(
  private val context: Context,
  private val canvasOrigin: String,
  private val resolve: suspend () -> List<InstalledWebApp>,
  private val loadGates: suspend (InstalledWebApp) -> GrantedPrefixes.Gates,
) {

  /** One page frame: its canonical origin, its port, and the bridge behind it. */
  private class Slot(val origin: String, val proxy: JavaScriptReplyProxy) {
    var bridge: DeftJsBridge? = null
    var starting = false
    val gate = WidgetRouting.RateGate()

    /** [SystemClock.elapsedRealtime] of the last routed message; LRU eviction reads it. */
    var lastActive: Long = SystemClock.elapsedRealtime()

    /**
     * Messages that arrived while the bridge was still being built. Flushed in order once
     * the bridge is in place; only ever touched on Main.
     */
    val queue = ArrayList<String?>()
  }

  /**
   * With Main.immediate, a launch from the UI thread runs inline up to its first suspension.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * One nonce per router. It is given to the frame script and used by logFrame to attribute frame
   * errors.
   */
  private val nonce = WidgetRouting.newNonce()
  private val slots = ArrayList<Slot>()

  private var view: WebView? = null
  private var script: ScriptHandler? = null
  private var service: BridgeService? = null
  private var detached = false
  private var resolving = false
  private var waitingForService = false
  private var lastResolveAt = 0L
  private var lastOpenAt = 0L

  /** Clock of the last touch on the canvas; opening an app is judged on it. */
  @Volatile
  private var lastTouchAt = 0L

  /** Whether Home is on screen. */
  @Volatile
  var visible = false

  /** Canonical origin → the placed app behind it. Written from the UI thread. */
  @Volatile
  private var apps: Map<String, InstalledWebApp> = emptyMap()

  /** Records a user touch on the canvas. */
  fun noteTouch() {
    lastTouchAt = SystemClock.elapsedRealtime()
  }

  /** Whether the current gesture vouches for navigation — see [WidgetRouting.gestureFresh]. */
  fun touchFresh(): Boolean =
    !detached && visible && WidgetRouting.gestureFresh(SystemClock.elapsedRealtime(), lastTouchAt)

  /**
   * Installs the router on a canvas [webView]: the frame script and the listener that
   * receives the frames' messages. Returns `false` when either cannot be installed.
   * Only ever called from the UI thread, the WebView contract.
   */
  @Suppress("AvoidComplexExpressions")
  fun attach(webView: WebView): Boolean {
    if (!DeftJsBridge.webViewSupported()) return false
    val client = runCatching { DeftJsBridge.clientJs(context) }.getOrNull() ?: return false
    // Script and listener share the same rules, so the frame script only runs where the listener
    // can be reached.
    val allowRules = setOf("https://*.app.deft.internal")
    // If the script cannot be installed there is nothing to clean up yet.
    runCatching {
        WebViewCompat.addDocumentStartJavaScript(
          webView,
          WidgetRouting.frameScript(client, canvasOrigin, nonce),
          allowRules,
        )
      }
      .onFailure { Log.w(TAG, "frame script not injected", it) }
      .getOrNull()
      ?.also { script = it }
      ?: return false
    val listenerAdded =
      runCatching {
          WebViewCompat.addWebMessageListener(
            webView,
            BRIDGE_OBJECT,
            allowRules,
          ) { _, message, origin, isMainFrame, reply ->
            onMessage(message.data, origin.toString(), isMainFrame, reply)
          }
          true
        }
        .onFailure { Log.w(TAG, "widget bridge listener not added", it) }
        .getOrDefault(false)
    if (!listenerAdded) {
      // Without the listener the frame script serves no purpose; take it out again.
      runCatching { script?.remove() }
      script = null
      return false
    }
    view = webView
    ensureService()
    return true
  }

  /**
   * The live placements, keyed by canonical origin. Apps whose origin has no canonical
   * form are left out, and slots whose origin is no longer among them are torn down.
   */
  fun setApps(list: List<InstalledWebApp>) {
    if (detached) return
    apps =
      list.mapNotNull { app -> WidgetRouting.canonical(app.origin)?.let { it to app } }.toMap()
    // The filter copies the list first, because dispose removes from slots while it is iterated.
    for (slot in slots.filter { it.origin !in apps }) dispose(slot)
  }

  /** Re-reads the grants for every live slot and pushes them to its bridge. */
  fun refreshGrants() {
    if (detached) return
    for (slot in slots.toList()) {
      val bridge = slot.bridge ?: continue
      val app = apps[slot.origin] ?: continue
      scope.launch {
        val gates = loadGates(app)
        // loadGates suspends, so the slot may have been disposed in the meantime. A disposed
        // slot's bridge is already detached and must not get grants.
        if (slot !in slots) return@launch
        bridge.applyGates(gates)
        bridge.sendGrants()
      }
    }
  }

  /**
   * Hands a canvas-reported frame error to the widget's debug log when it names one of
   * this page's frames, and to the canvas's log. Returns whether it was attributed.
   */
  fun logFrame(finding: WebViewFinding): Boolean {
    val match =
      WidgetRouting.attribute(finding.source, finding.text, apps.keys, nonce) ?: return false
    val app = apps[match.origin] ?: return false
    app.workspaceSlug?.let {
      MyAppDebugLog.append(
        it,
        WebViewFindings.finding(
          finding.level,
          finding.kind,
          match.text,
          finding.source,
          finding.line,
        ),
      )
    }
    MyAppDebugLog.append(
      "home-canvas",
      WebViewFindings.finding(
        finding.level,
        "widget",
        "[${app.id}] ${match.text}",
        finding.source,
        finding.line,
      ),
    )
    return true
  }

  /**
   * Tears the router down: every slot's bridge is disposed, the frame script and the
   * listener are removed and the scope is cancelled. Idempotent.
   */
  fun detach() {
    if (detached) return
    // Set first so that messages arriving during teardown are dropped by onMessage instead of
    // creating slots.
    detached = true
    for (slot in slots.toList()) dispose(slot)
    runCatching { script?.remove() }
    script = null
    // Removal failures are ignored, like the add's.
    view?.takeIf { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }
      ?.let { v -> runCatching { WebViewCompat.removeWebMessageListener(v, BRIDGE_OBJECT) } }
    view = null
    // Cancelling last stops pending builds, grant pushes and the service poll.
    scope.cancel()
  }

  // --- inbound ---

  private fun onMessage(
    raw: String?,
    sourceOrigin: String,
    isMainFrame: Boolean,
    proxy: JavaScriptReplyProxy,
  ) {
    if (detached) return
    if (WidgetRouting.isBye(raw)) {
      slots.find { it.proxy === proxy }?.let(::dispose)
      return
    }
    when (val decision = WidgetRouting.decide(sourceOrigin, isMainFrame, canvasOrigin, apps.keys)) {
      is WidgetRouting.Decision.Route -> deliver(decision.origin, raw, proxy)
      is WidgetRouting.Decision.Reject -> {
        // Only an origin that is not a placed app yet may be a new placement; re-read the
        // app list for it, one read at a time and no more often than RESOLVE_GAP_MS.
        if (decision.reason != REASON_UNKNOWN_ORIGIN) return
        val now = SystemClock.elapsedRealtime()
        // lastResolveAt is set when the read starts. Example: a read started at 5 000 blocks
        // further reads until 6 000, however long it takes.
        if (resolving || now - lastResolveAt < RESOLVE_GAP_MS) return
        resolving = true
        lastResolveAt = now
        scope.launch {
          try {
            // resolving is cleared even when resolve throws. The retry below runs only after a
            // successful read.
            setApps(resolve())
          } catch (e: Exception) {
            Log.w(TAG, "app list not re-read", e)
            return@launch
          } finally {
            resolving = false
          }
          // A new placement's message routes like any other; the rest stays dropped.
          when (val retried = WidgetRouting.decide(sourceOrigin, isMainFrame, canvasOrigin, apps.keys)) {
            is WidgetRouting.Decision.Route -> deliver(retried.origin, raw, proxy)
            is WidgetRouting.Decision.Reject -> Unit
          }
        }
      }
    }
  }

  private fun deliver(origin: String, raw: String?, proxy: JavaScriptReplyProxy) {
    // A port belongs to one origin: a port that now claims another origin loses its old
    // slot and gets a fresh one.
    var slot = slots.find { it.proxy === proxy }
    if (slot != null && slot.origin != origin) {
      dispose(slot)
      slot = null
    }
    if (slot == null) {
      // Per-origin cap first, then the overall cap; the least active slot goes.
      while (slots.count { it.origin == origin } >= MAX_FRAMES_PER_ORIGIN) {
        disposeLeastActive(slots.filter { it.origin == origin })
      }
      while (slots.size >= MAX_FRAMES) disposeLeastActive(slots)
      slot = Slot(origin, proxy).also(slots::add)
    }
    val now = SystemClock.elapsedRealtime()
    // lastActive is only updated after the gate admits the message. Rate-limited traffic therefore
    // does not shield a slot from LRU eviction.
    if (!slot.gate.allow(now)) return
    slot.lastActive = now
    slot.bridge?.let {
      // Only sub-frames reach a route, so every routed message is passed on as not coming from the
      // main frame.
      it.onWebMessage(raw, origin, isMainFrame = false, reply = proxy)
      return
    }
    // No bridge yet: the message waits in the queue while the bridge is built.
    slot.queue.add(raw)
    // The flag is never reset. Each slot gets at most one build, and a failed build ends in
    // dispose rather than a retry.
    if (slot.starting) return
    slot.starting = true
    val app = apps[origin]
    if (app == null) {
      dispose(slot)
      return
    }
    val target = slot
    scope.launch {
      val gates = runCatching { loadGates(app) }.getOrNull()
      // A failed grant read or a slot disposed mid-build drops the slot along with its queued
      // messages. dispose only removes the slot here, since no bridge was set.
      if (gates == null || target !in slots) {
        dispose(target)
        return@launch
      }
      val bridge =
        DeftJsBridge(
            app = app,
            grantedPrefixes = gates.granted,
            scope = scope,
            context = RunContext.WIDGET,
            widget = true,
          )
          .apply { applyGates(gates) }
      view?.let(bridge::attachRouted)
      bridge.onOpen = { path -> open(app, path) }
      // service may still be null while ensureService is polling.
      bridge.setService(service)
      service?.registerSink(bridge)
      target.bridge = bridge
      // The bridge is assigned before the queue is replayed, and nothing here suspends. Queued
      // messages therefore reach it in arrival order, ahead of any later message, which goes
      // straight to the bridge.
      val pending = target.queue.toList()
      target.queue.clear()
      pending.forEach { bridge.onWebMessage(it, origin, isMainFrame = false, reply = proxy) }
    }
  }

  private fun disposeLeastActive(among: List<Slot>) {
    among.minByOrNull { it.lastActive }?.let(::dispose)
  }

  private fun dispose(slot: Slot) {
    slots.remove(slot)
    // A slot whose bridge is still being built is only unlinked. The build then sees it is gone
    // and stops.
    val bridge = slot.bridge ?: return
    slot.bridge = null
    runCatching { service?.unregisterSink(bridge) }
    bridge.detach(null)
  }

  // --- hosts ---

  /**
   * Opens [app] at [path] in its own window for a widget's open request. Returns `null`
   * when the window was started, otherwise the reason it was not.
   */
  private fun open(app: InstalledWebApp, path: String?): String? {
    if (detached || !visible) return "Home is not showing"
    if (!WidgetRouting.gestureFresh(SystemClock.elapsedRealtime(), lastTouchAt)) {
      // A message from the page is not a gesture; opening needs a recent touch.
      return "Opening the app needs a tap"
    }
    val target = WidgetRouting.openUrl(app.origin, path)
      ?: return "path must be a path of the app, starting with /"
    val now = SystemClock.elapsedRealtime()
    // The gap is only consumed once the earlier checks pass. Example: opened at 10 000, a request
    // at 11 000 is refused, while one at 11 500 goes through.
    if (now - lastOpenAt < OPEN_GAP_MS) return "Already opening"
    lastOpenAt = now
    return try {
      // The canvas's context while it is attached, otherwise the router's own.
      val from = view?.context ?: context
      // An empty path opens the app at its default page.
      from.startActivity(WebViewHostActivity.intent(from, app.id, target.ifEmpty { null }))
      null
    } catch (_: Exception) {
      "Could not open the app"
    }
  }

  // --- the service ---

  private fun ensureService() {
    service = BridgeService.instanceOrNull()
    if (service != null || waitingForService) return
    // No running service yet: start it, poll until it is up, then hand it to the
    // bridges that already exist.
    waitingForService = true
    BridgeService.start(context)
    scope.launch {
      // 20 polls of 250 ms, about 5 s. After that the wait ends without a service, and the next
      // attach tries again.
      repeat(SERVICE_POLLS) {
        delay(SERVICE_POLL_MS)
        val found = BridgeService.instanceOrNull()
        if (found != null) {
          service = found
          // Bridges built while waiting got a null service at build time and receive it here.
          // Later ones pick it up when they are built.
          for (slot in slots) slot.bridge?.let {
            it.setService(found)
            found.registerSink(it)
          }
          waitingForService = false
          return@launch
        }
      }
      waitingForService = false
    }
  }

  companion object {
    /** Log tag for the widget bridge router. */
    private const val TAG = "WidgetRouter"

    /** Name of the JavaScript object the listener is exposed as. */
    private const val BRIDGE_OBJECT = "jsBridge"

    /** Most frames routed at once. */
    private const val MAX_FRAMES = 16

    /** Most frames of one origin routed at once. */
    private const val MAX_FRAMES_PER_ORIGIN = 6

    /** Minimum gap between re-reads of the app list. */
    private const val RESOLVE_GAP_MS = 1_000L

    /** A double tap must not stack two windows. */
    private const val OPEN_GAP_MS = 1_500L

    /** About 5 s for the service to come up. */
    private const val SERVICE_POLLS = 20

    private const val SERVICE_POLL_MS = 250L

    /** The rejection reason for an origin that is not a placed widget app. */
    private const val REASON_UNKNOWN_ORIGIN = "origin is not a placed widget app"
  }
}
