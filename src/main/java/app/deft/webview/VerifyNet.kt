/*
 * Serves a verify run: a page script built by stubJs defines window.deftBridge, answers mocked
 * methods in the page and forwards net.fetch over a web message channel as JSON carrying id,
 * method and args. On the native side, attach registers the listener and onMessage parses each
 * message and enforces a per-instance fetch cap. An IO coroutine then runs NetFetchClient and
 * posts back an envelope with the same id on the main thread. Callers can watch inFlight, hosts
 * and the onActivity callback to follow progress, and close cancels the scope.
 */
package app.deft.webview

import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.modules.NetFetchClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject

/**
 * The main frame's channel window.__deftVerifyNet, which serves net.fetch during a verify run
 * straight through NetFetchClient and answers every other method as unsupported.
 */
class VerifyNet(
    /** List handed to NetFetchClient.fetch for each request. */
    private val listed: Collection<String>,
    /** Fires on each incoming message and when a fetch finishes. */
    private val onActivity: () -> Unit,
) {
    /**
     * SupervisorJob keeps one failed fetch coroutine from cancelling its siblings or the scope
     * itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counts accepted fetches whose coroutine has not finished; onMessage increments it and the
     * coroutine's finally block decrements it.
     */
    private val inFlight = AtomicInteger(0)
    /**
     * Counts every net.fetch request, including ones rejected by the cap, and is never reset, so
     * the cap covers the whole lifetime of the instance.
     */
    private val calls = AtomicInteger(0)

    /** Target hosts of the fetches made during this run. */
    val hosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun inFlight(): Int = inFlight.get()

    /** Registers the channel for the given origin; false when web message listeners are unsupported. */
    fun attach(view: WebView, origin: String): Boolean {
        // When the feature is missing, no listener is registered and the page's stub rejects
        // net.fetch because window.__deftVerifyNet is absent.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        WebViewCompat.addWebMessageListener(view, CHANNEL, setOf(origin)) { _, message, _, _, replyTo ->
            onMessage(message, replyTo)
        }
        return true
    }

    /**
     * After cancellation, launches with the default start never run their body, so later error
     * replies are not sent.
     */
    fun close() = scope.cancel()

    private fun onMessage(message: WebMessageCompat, replyTo: JavaScriptReplyProxy) {
        // Data that is null or not a JSON object is dropped with no reply and no onActivity call.
        val req = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return
        // A missing id becomes 0; the stub numbers ids from 1, so a reply with id 0 matches no
        // pending promise.
        val id = req.optInt("id", 0)
        val method = req.optString("method")
        // optString turns a nested args object back into text for kotlinx to parse; an array, a
        // bad value or a missing value falls back to an empty object.
        val args = runCatching { Json.parseToJsonElement(req.optString("args", "{}")) as? JsonObject }
            .getOrNull() ?: JsonObject(emptyMap())

        // Fires before any check, so unsupported and rate-limited messages also count as activity.
        onActivity()
        if (method != METHOD) {
            scope.launch { send(replyTo, id, BridgeOutcome.Err("unsupported", "not available in the verify sandbox")) }
            return
        }
        // The counter is incremented before the comparison: the 12th request gives 12 and is
        // served, the 13th gives 13 and is rejected, and so is every later one.
        if (calls.incrementAndGet() > MAX_CALLS) {
            scope.launch { send(replyTo, id, BridgeOutcome.Err("rate_limited", "at most $MAX_CALLS fetches per verify run")) }
            return
        }
        // Incrementing before launch means inFlight() cannot read 0 between accepting a request
        // and its coroutine starting.
        inFlight.incrementAndGet()
        // ATOMIC start makes the block run even if close already cancelled the scope, so the
        // finally block still balances inFlight; ensureActive then stops the work.
        scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                ensureActive()
                val outcome = when (val parsed = NetFetchClient.parse(args)) {
                    is NetFetchClient.Parsed.Bad -> BridgeOutcome.Err("invalid_args", parsed.message)
                    is NetFetchClient.Parsed.Ok -> {
                        // The host is recorded before the fetch runs, so hosts also lists targets
                        // whose fetch failed.
                        hosts.add(parsed.args.target.host)
                        NetFetchClient.fetch(
                            parsed.args.target, parsed.args.method, parsed.args.mode, parsed.args.headers,
                            listed, false, false,
                        )
                    }
                }
                send(replyTo, id, outcome)
            } finally {
                inFlight.decrementAndGet()
                // Runs after the decrement, so a listener that reads inFlight() sees the updated
                // count.
                onActivity()
            }
        }
    }

    private suspend fun send(replyTo: JavaScriptReplyProxy, id: Int, outcome: BridgeOutcome) {
        // The envelope shape matches onReply in the stub, which resolves with value when ok is
        // true and otherwise rejects with an Error that carries code.
        val envelope = when (outcome) {
            is BridgeOutcome.Ok -> buildJsonObject {
                put("id", id)
                put("ok", true)
                put("value", outcome.value)
            }
            is BridgeOutcome.Err -> buildJsonObject {
                put("id", id)
                put("ok", false)
                put("code", outcome.code)
                put("message", outcome.message)
            }
        }
        // Exceptions from posting are swallowed here, so they never reach the scope; the page's
        // promise for that id then stays pending.
        withContext(Dispatchers.Main) { runCatching { replyTo.postMessage(envelope.toString()) } }
    }

    /**
     * configJs is spliced in as a raw JS expression, so it must evaluate to an object. The stub
     * does nothing if deftBridge already exists, and it hooks onmessage only on the first
     * forwarded call. Mocked values and emitted data are deep-copied through a JSON round trip
     * before handlers see them.
     */
    companion object {
        /**
         * This name must match the window.__deftVerifyNet channel that call() in the stub looks
         * up.
         */
        const val CHANNEL = "__deftVerifyNet"
        const val METHOD = "net.fetch"

        /** Most net.fetch requests served per verify run. */
        const val MAX_CALLS = 12

        /**
         * Sandbox deftBridge for the main frame: mocked methods answer from cfg.mocks,
         * net.fetch goes over the channel, anything else resolves to {}. Calls are
         * logged to window.__deftVerify (first 30 entries, args cut to 80 chars).
         */
        fun stubJs(configJs: String): String = """
            (function(cfg){
              if (window.deftBridge) return;
              var seq = 0, waiting = {}, hooked = false, subs = Object.create(null), mocks = cfg.mocks || {};
              var V = {calls: [], more: 0,
                count: function (e) { return subs[e] ? subs[e].length : 0; },
                emit: function (e, data) {
                  (subs[e] || []).slice().forEach(function (fn) {
                    try { fn(JSON.parse(JSON.stringify(data))); }
                    catch (x) { if (self.reportError) self.reportError(x); else setTimeout(function () { throw x; }); }
                  });
                }};
              try { Object.defineProperty(window, '__deftVerify', {value: V}); } catch (e) {}
              function log(m, args) {
                if (V.calls.length >= 30) { V.more++; return; }
                var a; try { a = JSON.stringify(args === undefined ? {} : args); } catch (e) { a = '?'; }
                a = String(a); if (a.length > 80) a = a.slice(0, 80) + '…';
                V.calls.push(String(m).slice(0, 64) + ' ' + a);
              }
              function onReply(ev) {
                var m; try { m = JSON.parse(ev.data); } catch (e) { return; }
                var w = waiting[m.id]; if (!w) return; delete waiting[m.id];
                if (m.ok) { w.resolve(m.value); }
                else { var err = new Error(m.message || 'failed'); err.code = m.code; w.reject(err); }
              }
              function call(method, args) {
                return new Promise(function (resolve, reject) {
                  var c = window.__deftVerifyNet;
                  if (!c) { reject(new Error('network is not available in the verify sandbox')); return; }
                  var id = ++seq; waiting[id] = {resolve: resolve, reject: reject};
                  if (!hooked) { c.onmessage = onReply; hooked = true; }
                  c.postMessage(JSON.stringify({id: id, method: method, args: args || {}}));
                });
              }
              window.deftBridge = {
                ready: Promise.resolve(), allowed: new Set(cfg.allowed || []),
                invoke: function (m, args) {
                  self.__deftCalls = (self.__deftCalls || 0) + 1;
                  log(m, args);
                  if (Object.prototype.hasOwnProperty.call(mocks, m)) {
                    var r = mocks[m];
                    if (r.error) { var err = new Error(r.error.message); err.code = r.error.code; return Promise.reject(err); }
                    return Promise.resolve(JSON.parse(JSON.stringify(r.value === undefined ? null : r.value)));
                  }
                  return m === 'net.fetch' ? call(m, args) : Promise.resolve({});
                },
                subscribe: function (event, fn) {
                  if (typeof fn !== 'function') return function () {};
                  var l = subs[event] || (subs[event] = []);
                  l.push(fn);
                  return function () { var i = l.indexOf(fn); if (i >= 0) l.splice(i, 1); };
                }
              };
            })(${configJs});
        """
    }
}
