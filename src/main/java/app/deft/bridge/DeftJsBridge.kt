package app.deft.bridge

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.deft.catalog.BridgeCatalog
import app.deft.catalog.Capability
import app.deft.data.InstalledWebApp
import app.deft.data.canonicalOrigin
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The JS bridge for one running web app, over AndroidX WebMessageListener. Only frames from
 * the app's own origin are handled: hello/ping/invoke/subscribe/unsubscribe in, and
 * ready/grants/result/event out.
 *
 * The vocabulary is split: "allowed" = the granted methods plus the bridge-owned ones;
 * "askable" = what the page may still ask for; "caps" = the granted capability ids only.
 */
class DeftJsBridge(
    private val app: InstalledWebApp,
    var grantedPrefixes: Set<String>,
    private val scope: CoroutineScope,
    private val listenerOrigin: String = app.origin,
    /**
     * True for a background run: haptics.play is not handled, askable is empty, and
     * invokes are gated on [grantedPrefixes].
     */
    private val background: Boolean = false,
    /** Passed to the service with every invoke. */
    private val runCapability: Capability = Capability.BACKGROUND,
    /** The run context passed to the service with every invoke. */
    private val context: RunContext = RunContext.RUN,
    /**
     * The home-widget surface: the listener answers sub-frames only, and widget.open is
     * offered.
     */
    private val widget: Boolean = false,
) : BridgeEventSink {
    /** Declared, granted and askable capability ids; null when no gates were applied. */
    var gates: GrantedPrefixes.Gates? = null

    /** Applies the gates and takes their granted set. */
    fun applyGates(gates: GrantedPrefixes.Gates) {
        this.gates = gates
        // The page sees the new set only with the next ready or sendGrants.
        this.grantedPrefixes = gates.granted
    }

    override val webAppId: String = app.id
    /**
     * Both sides are canonicalized, so only a real origin difference fails the frame check.
     */
    private val lockedOrigin = canonicalOrigin(app.origin)

    private var reply: JavaScriptReplyProxy? = null
    @Volatile private var detached = false
    @Volatile var holdReady = false
    @Volatile private var hapticView: WebView? = null
    @Volatile private var lastHapticAt = 0L

    /** Capability service receiving invoke frames; setting it wakes invokes waiting for it. */
    @Volatile
    @set:JvmName("assignService")
    var service: BridgeService? = null
        set(value) {
            field = value
            if (value != null) {
                // Waiters are drained under the lock but completed outside it.
                val waiters = synchronized(serviceWaiters) {
                    val drained = serviceWaiters.toList(); serviceWaiters.clear(); drained
                }
                for (waiter in waiters) waiter.complete(value)
            }
        }

    fun setService(value: BridgeService?) {
        service = value
    }

    /** Widget-only open handler; receives the path and returns an error message or null. */
    @Volatile
    var onOpen: ((String?) -> String?)? = null

    /** Called after the page subscribes to an event. */
    @Volatile
    var onSubscribe: ((String) -> Unit)? = null

    /** Optional trace sink; clearing it drops the traced calls still open. */
    @Volatile
    var tap: BridgeTap? = null
        set(value) {
            field = value
            // After clearing, calls still open complete without a trace result.
            if (value == null) tapMethods.clear()
        }

    /** Call id to method for traced calls that have not completed yet. */
    private val tapMethods = ConcurrentHashMap<String, String>()

    private val subscribers = ConcurrentHashMap<String, MutableSet<String>>()
    private val pendingEvents = ArrayDeque<Pair<String, String>>()
    private val serviceWaiters = ArrayDeque<CompletableDeferred<BridgeService?>>()
    @Volatile private var greeted = false

    private val listener = WebViewCompat.WebMessageListener { _, message, sourceOrigin, isMainFrame, replyProxy ->
        onWebMessage(message.data, sourceOrigin.toString(), isMainFrame, replyProxy)
    }

    /** Handles one frame posted by the page. */
    internal fun onWebMessage(raw: String?, sourceOrigin: String, isMainFrame: Boolean, reply: JavaScriptReplyProxy) {
        if (detached) return
        // A widget bridge answers only sub-frames and any other bridge only the main frame, so
        // each listener ignores the frames that belong to the other surface.
        if (isMainFrame == widget) return // a wrong-frame listener answers nobody
        val origin = canonicalOrigin(sourceOrigin)
        if (origin != lockedOrigin) return // the session gate: frames from any other origin never execute
        // The reply target is the latest proxy from the locked origin, taken before parsing, so
        // even a malformed frame redirects later results and events to its sender.
        this.reply = reply
        raw ?: return
        // Frames that are not a JSON object are dropped without a reply, since they carry no
        // readable id to answer.
        val msg = runCatching { bridgeJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        when (msg.string("type")) {
            "ping" -> complete(msg.string("id"), true, JsonPrimitive(true))
            "hello" -> {
                greeted = true
                // A new hello starts from an empty subscriber set.
                subscribers.clear()
                sendReady()
                // Subscribers were just cleared, so most queued events stay queued until the page
                // subscribes again.
                drainEvents()
            }
            "invoke" -> scope.launch {
                // Trace the method name, keyed by the call id.
                tap?.let { t ->
                    val id = msg.string("id")
                    val method = msg.string("method")
                    if (id.isNotBlank() && method.isNotBlank()) {
                        // The entry is removed in complete; blank ids or methods are not traced
                        // because onInvoke rejects them.
                        tapMethods[id] = method
                        t.call(method)
                    }
                }
                // runCatching also catches cancellation; rethrowing it stops scope cancellation
                // from turning into an error reply.
                runCatching { onInvoke(msg, origin) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrElse { e ->
                        // A failed call must still get a protocol reply, not hang the caller.
                        complete(msg.string("id"), false, null, "unsupported", e.message?.ifBlank { null } ?: "bridge error")
                    }
            }
            "subscribe" -> {
                // Queued events that now have a listener are flushed right away.
                val event = msg.string("event")
                val id = msg.string("id")
                if (event.isNotBlank() && id.isNotBlank()) {
                    subscribers.getOrPut(event) { mutableSetOf() }.add(id)
                    tap?.subscribe(event)
                    drainEvents()
                    onSubscribe?.invoke(event)
                }
            }
            "unsubscribe" -> {
                // The emptied set is kept; listensFor and dispatchEvent treat an empty set as no
                // subscriber.
                subscribers[msg.string("event")]?.remove(msg.string("id"))
            }
        }
    }

    /** Remembers the webView for haptics when the message listener is added elsewhere. */
    fun attachRouted(webView: WebView) {
        hapticView = webView
    }

    fun attach(webView: WebView) {
        hapticView = webView
        // The listener's origin rule uses listenerOrigin; onWebMessage still compares every frame
        // with the app's own origin.
        WebViewCompat.addWebMessageListener(webView, PORT_NAME, setOf(listenerOrigin), listener)
    }

    fun detach(webView: WebView?) {
        detached = true
        hapticView = null
        // Invokes parked in waitForService fail now instead of at the timeout.
        val waiters = synchronized(serviceWaiters) { val w = serviceWaiters.toList(); serviceWaiters.clear(); w }
        // A null completion makes waitForService return null, so parked invokes reply
        // bridge_not_ready.
        for (waiter in waiters) waiter.complete(null)
        // Set after waking the waiters; the setter drains nothing for null.
        service = null
        reply = null
        subscribers.clear()
        synchronized(pendingEvents) { pendingEvents.clear() }
        // Removal failures are ignored, and removal is skipped where the listener feature is
        // unsupported.
        if (webView != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            runCatching { WebViewCompat.removeWebMessageListener(webView, PORT_NAME) }
        }
    }

    /** Pushes the current grant vocabulary to the page. */
    fun sendGrants() = post(buildJsonObject {
        put("type", "grants")
        put("v", PROTOCOL)
        put("allowed", allowedArray())
        put("askable", askableArray())
        put("caps", capsArray())
    })

    fun hasSubscriber(event: String): Boolean = !detached && reply != null && !subscribers[event].isNullOrEmpty()

    override val isWidget: Boolean get() = widget

    override fun listensFor(event: String): Boolean = !detached && reply != null && !subscribers[event].isNullOrEmpty()

    override fun dispatchEvent(event: String, payloadJson: String) {
        if (detached) return
        // A widget bridge drops unsubscribed events instead of queuing them, but a subscribed
        // event still waits while no reply proxy is known.
        if (widget && subscribers[event].isNullOrEmpty()) return // a widget only takes events it subscribed to
        // Queued until the page is connected and subscribed.
        if (reply == null || subscribers[event].isNullOrEmpty()) {
            synchronized(pendingEvents) { pendingEvents.addLast(event to payloadJson) }
            return
        }
        emit(event, payloadJson)
    }

    private fun emit(event: String, payloadJson: String) {
        tap?.event(event, payloadJson)
        val payload = runCatching {
            // A blank or unparseable payload becomes an empty object, so the event is still
            // delivered.
            bridgeJson.parseToJsonElement(payloadJson.ifBlank { "{}" })
        }.getOrElse { JsonObject(emptyMap()) }
        post(buildJsonObject {
            put("type", "event")
            put("v", PROTOCOL)
            put("name", event)
            put("payload", payload)
        })
    }

    private suspend fun onInvoke(msg: JsonObject, origin: String) {
        val id = msg.string("id")
        val method = msg.string("method")
        if (id.isBlank() || method.isBlank()) {
            complete(id, false, null, "invalid_args", "method required")
            return
        }
        // A missing or null args field means no arguments; arrays and primitives are refused.
        val args: JsonObject = when (val a = msg["args"]) {
            null, is JsonNull -> JsonObject(emptyMap())
            is JsonObject -> a
            else -> {
                complete(id, false, null, "invalid_args", "args must be a JSON object")
                return
            }
        }
        // widget.open is handled before the grant check, so it never needs a grant.
        if (method == WIDGET_OPEN) {
            val open = onOpen
            if (!widget || open == null) {
                complete(id, false, null, "unsupported", "Only a home widget can open its app")
                return
            }
            val path = (args["path"] as? JsonPrimitive)?.contentOrNull
            // The open handler runs on the main thread.
            val error = withContext(Dispatchers.Main) { open(path) }
            if (error == null) complete(id, true) else complete(id, false, null, "invalid_args", error)
            return
        }

        // haptics.play needs no grant and always gets a reply; background runs have no
        // screen, so they don't take this path.
        if (method == "haptics.play" && !background) {
            val constant = HapticSpec.constant(args.string("kind"))
                ?: return complete(id, false, null, "invalid_args", "kind must be light, medium, success, warning or selection")
            // Feedback runs on the view's thread; taps closer than HAPTIC_GAP_MS are skipped.
            val view = hapticView
            if (view == null || detached) return complete(id, false, null, "bridge_not_ready", "Bridge not ready")
            val now = SystemClock.elapsedRealtime()
            // Taps at 0, 30 and 45 ms play at 0 and 45 only; a skipped tap still gets an ok reply.
            if (now - lastHapticAt >= HAPTIC_GAP_MS) {
                lastHapticAt = now
                view.post { view.performHapticFeedback(constant) }
            }
            return complete(id, true)
        }

        val cap = BridgeCatalog.capabilityFor(method)
        // net.fetch is not gated here.
        val ungated = method == "net.fetch"
        // Foreground invokes are gated on the askable set when gates provide one;
        // background runs and gate-less bridges are gated on grantedPrefixes.
        val reachable = if (background) grantedPrefixes else gates?.askable ?: grantedPrefixes
        // An unknown method has no capability and is refused; only net.fetch passes without one.
        if (!ungated && (cap == null || cap.id !in reachable)) {
            Log.i("DeftBridge", "js-gate app=${app.id} capability=${cap?.id ?: "unknown"} reason=${jsGateReason(cap)}")
            complete(id, false, null, "not_granted", "Not granted")
            return
        }
        // An invoke racing the page open waits briefly for the service instead of failing.
        val svc = waitForService()
        // detach may run during the wait, so it is checked again before calling the service.
        if (svc == null || detached) {
            complete(id, false, null, "bridge_not_ready", "Bridge not ready")
            return
        }
        // The capability call runs off the main thread, with the sender's origin.
        val outcome = withContext(Dispatchers.IO) {
            svc.invoke(app, method, args, origin, background, runCapability, context)
        }
        when (outcome) {
            is BridgeOutcome.Ok -> complete(id, true, outcome.value)
            is BridgeOutcome.Err -> complete(id, false, null, outcome.code, outcome.message)
        }
    }

    /** Why an invoke was refused, for the gate log line. */
    private fun jsGateReason(cap: Capability?): String {
        val g = gates
        return when {
            cap == null -> "unknown method"
            // Only a foreground bridge with gates can tell an undeclared capability from one the
            // user denied.
            !background && g != null ->
                if (cap.id !in g.declared) "undeclared" else "denied by user"
            else -> "not granted"
        }
    }

    fun releaseReady() {
        holdReady = false
        // Before the first hello, ready is not sent here; the hello handler sends it.
        if (greeted) sendReady()
    }

    private fun sendReady() {
        // While holdReady is set, ready is suppressed; releaseReady sends it once cleared.
        if (detached || holdReady || reply == null) return
        post(buildJsonObject {
            put("type", "ready")
            put("v", PROTOCOL)
            put("appId", app.id)
            put("allowed", allowedArray())
            put("askable", askableArray())
            put("caps", capsArray())
        })
    }

    private fun drainEvents() {
        // Take the queue, emit what now has a listener, and put the rest back in front in order.
        val pending = synchronized(pendingEvents) { val w = pendingEvents.toList(); pendingEvents.clear(); w }
        val keep = ArrayDeque<Pair<String, String>>()
        for ((event, payload) in pending) {
            if (reply == null || subscribers[event].isNullOrEmpty()) {
                keep.addLast(event to payload)
            } else {
                emit(event, payload)
            }
        }
        // Pushing the reversed leftovers to the front keeps their order ahead of events queued
        // meanwhile: kept [a, b] with [c] queued gives [a, b, c].
        if (keep.isNotEmpty()) synchronized(pendingEvents) { keep.reversed().forEach { pendingEvents.addFirst(it) } }
    }

    private fun complete(id: String, ok: Boolean, value: JsonElement? = null, code: String? = null, message: String? = null) {
        // Each traced call reports its result once, since the id is removed on the first reply.
        val method = tapMethods.remove(id)
        if (method != null) tap?.result(method, ok, if (ok) null else code ?: "unsupported")
        post(buildJsonObject {
            put("type", "result")
            put("v", PROTOCOL)
            put("id", id)
            put("ok", ok)
            if (ok) {
                put("value", value ?: JsonNull)
            } else {
                put("error", buildJsonObject {
                    put("code", code ?: "unsupported")
                    put("message", message ?: "bridge error")
                })
            }
        })
    }

    private fun post(obj: JsonObject) {
        if (detached) return
        val proxy = reply ?: return
        // Posting is best effort: with no proxy, after detach, or when postMessage throws, the
        // frame is lost.
        runCatching { proxy.postMessage(obj.toString()) }
    }

    /** The granted capability ids, sorted. */
    private fun capsArray(): JsonArray = JsonArray(grantedPrefixes.sorted().map { JsonPrimitive(it) })

    /** The granted methods plus the bridge-owned ones. */
    private fun allowedArray(): JsonArray = JsonArray(
        methodsJson(grantedPrefixes) + JsonPrimitive("haptics.play") + JsonPrimitive("net.fetch") +
            (if (widget) listOf(JsonPrimitive(WIDGET_OPEN)) else emptyList()),
    )

    /** The methods the page may ask for; empty in background or without gates. */
    private fun askableArray(): JsonArray = methodsJson(askableFor(background, gates))

    private suspend fun waitForService(): BridgeService? {
        // Fast path; the checks are repeated under the lock below.
        service?.let { return it }
        if (detached) return null
        val w = CompletableDeferred<BridgeService?>()
        synchronized(serviceWaiters) {
            // Re-checked under the lock the setter drains with, so a service set after the first
            // check cannot leave this waiter unwoken.
            service?.let { return it }
            if (detached) return null
            serviceWaiters.addLast(w)
        }
        return try {
            // On timeout the field is read once more, catching a service set right at the
            // deadline; null otherwise.
            withTimeoutOrNull(SERVICE_WAIT_MS) { w.await() } ?: service
        } finally {
            // Removed on every exit, so timed-out or cancelled waits do not pile up in the queue.
            synchronized(serviceWaiters) { serviceWaiters.remove(w) }
        }
    }

    companion object {
        const val PROTOCOL = 1
        const val PORT_NAME = "jsBridge"

        /** The bridge-owned method a home widget uses to open its app. */
        const val WIDGET_OPEN = "widget.open"

        private const val HAPTIC_GAP_MS = 40L
        private const val SERVICE_WAIT_MS = 2_000L
        const val CLIENT_ASSET = "bridge/deft-bridge.js"

        /**
         * Both are needed: the listener carries frames and the document-start script injects the
         * client before page code runs.
         */
        fun webViewSupported(): Boolean =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

        fun clientJs(context: Context): String =
            context.assets.open(CLIENT_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }

        /** The askable ids: none in background, else the gates' askable set. */
        internal fun askableFor(background: Boolean, gates: GrantedPrefixes.Gates?): Set<String> =
            if (background) emptySet() else gates?.askable ?: emptySet()

        /**
         * Expands capability ids to their catalog methods (other ids pass through as they are),
         * without duplicates; used by both `ready` and `grants`.
         */
        internal fun methodsJson(ids: Collection<String>): JsonArray = JsonArray(
            ids.flatMap { id ->
                Capability.fromId(id)?.let { BridgeCatalog.methodsFor(it) } ?: listOf(id)
            }.distinct().map { JsonPrimitive(it) },
        )

    }
}

// Reads [key] as a JSON primitive's content, or "" when absent / not a primitive.
private fun JsonObject.string(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
