/*
 * Serves clipboard bridge calls for web apps. It offers a one-shot read that needs a recent user
 * gesture, and start and stop calls for change watchers. Watchers live in two process-wide maps in
 * the companion object, keyed by webAppId: one for normal runs and one for IME runs. A second
 * start for the same id reuses the existing listener. Each clipboard change builds a {text} JSON
 * event and hands it to a background scope. The event goes out through BridgeService, or for IME
 * runs through the keyboard serving the page, which is re-checked on every change.
 */
package app.deft.bridge.modules

import android.content.ClipboardManager
import android.content.Context

import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.HostSurfaces
import app.deft.bridge.UserGesture
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.ime.DeftInputMethodService

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * `clipboard.*` bridge methods.
 *
 *  - `readText` only succeeds right after a user tap in the app; otherwise it
 *    returns `cancelled` ("needs a tap in the app first").
 *  - `watchStart` needs the app on screen (in a window or in the agent's
 *    Preview), or, for IME runs, the chosen Deft keyboard showing the page.
 *    Its listener then pushes `clipboard.changed { text }` into that page
 *    until `watchStop`.
 */
class ClipboardModule(private val context: Context) : BridgeModule {

    /**
     * Routes on the method name; any other method gets an "unsupported" error that carries the
     * method name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "clipboard.readText" -> readText(request)
        "clipboard.watchStart" -> watchStart(request)
        "clipboard.watchStop" -> {
            // Stopping runs on the main thread, like registration, and chooses the IME map or the
            // normal map from the run capability.
            withContext(Dispatchers.Main) {
                if (request.runCapability == Capability.IME) stopIme(request.webAppId) else stopFor(request.webAppId)
            }
            // Returns Ok even when no watcher existed, because both stop functions simply return
            // when the id is missing.
            BridgeOutcome.Ok()
        }

        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private suspend fun readText(request: BridgeRequest): BridgeOutcome {
        // The gesture check comes before any clipboard access, so without a recent tap the
        // clipboard is never touched.
        if (!UserGesture.recent(request.webAppId)) {
            return BridgeOutcome.Err("cancelled", "Clipboard reads need a tap in the app first")
        }
        val text = withContext(Dispatchers.Main) {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            val clip = clipboard?.primaryClip
            if (clip == null || clip.itemCount == 0) {
                null
            } else {
                // Only the first clip item is read; coerceToText also gives a text form of
                // non-text items.
                clip.getItemAt(0)?.coerceToText(context)?.toString()
            }
        }
        // A missing, empty or unreadable clip becomes an empty string here, whereas watch events
        // send JsonNull instead.
        return BridgeOutcome.Ok(buildJsonObject {
            put("text", JsonPrimitive(text ?: ""))
        })
    }

    private suspend fun watchStart(request: BridgeRequest): BridgeOutcome {
        // IME runs branch off before the on-screen check, since they depend on the keyboard rather
        // than a host surface.
        if (request.runCapability == Capability.IME) return watchStartIme(request.webAppId)
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        val webAppId = request.webAppId
        val started = withContext(Dispatchers.Main) {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
                ?: return@withContext false
            synchronized(watchers) {
                // A duplicate start for the same id reports success without adding a second
                // listener, so a single watchStop removes it fully.
                if (watchers.containsKey(webAppId)) return@withContext true
                val listener = ClipboardManager.OnPrimaryClipChangedListener {
                    onChanged(webAppId, clipboard)
                }
                clipboard.addPrimaryClipChangedListener(listener)
                // The watcher stores the exact manager the listener was added to, so stopFor
                // unregisters it from the same instance.
                watchers[webAppId] = Watcher(clipboard, listener)
            }
            true
        }
        return if (started) BridgeOutcome.Ok() else BridgeOutcome.Err("unsupported", "Clipboard is not available")
    }

    /** IME watch needs the chosen keyboard itself on the page, not a Deft window or the preview. */
    private suspend fun watchStartIme(webAppId: String): BridgeOutcome = withContext(Dispatchers.Main) {
        // The checks run in order (page shown by the keyboard, keyboard chosen, clipboard
        // present), and the first one that fails supplies the error.
        if (DeftInputMethodService.forPage(webAppId) == null) {
            return@withContext BridgeOutcome.Err("unsupported", "The keyboard is not showing this app")
        }
        if (!DeftInputMethodService.isCurrent(context)) {
            return@withContext BridgeOutcome.Err("unsupported", "Deft's keyboard is not the chosen keyboard")
        }
        val clipboard = context.getSystemService(ClipboardManager::class.java)
            ?: return@withContext BridgeOutcome.Err("unsupported", "Clipboard is not available")
        synchronized(imeWatchers) {
            if (!imeWatchers.containsKey(webAppId)) {
                val listener = ClipboardManager.OnPrimaryClipChangedListener {
                    onChangedIme(webAppId, clipboard)
                }
                clipboard.addPrimaryClipChangedListener(listener)
                imeWatchers[webAppId] = Watcher(clipboard, listener)
            }
        }
        BridgeOutcome.Ok()
    }

    /**
     * Pairs a listener with the manager it was registered on, since removing it needs both.
     */
    private class Watcher(
        val manager: ClipboardManager,
        val listener: ClipboardManager.OnPrimaryClipChangedListener,
    )

    companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope, so later events can
         * still be sent.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        /**
         * Being in the companion, both maps are shared by every ClipboardModule instance; map
         * updates are also wrapped in synchronized blocks.
         */
        private val watchers = ConcurrentHashMap<String, Watcher>()
        private val imeWatchers = ConcurrentHashMap<String, Watcher>()

        private fun onChanged(webAppId: String, clipboard: ClipboardManager) {
            val text = ClipboardWatchRules.textOf(clipboard.primaryClip)
            val event = buildJsonObject {
                put("text", text?.let { JsonPrimitive(it) } ?: JsonNull)
            }.toString()
            // Emit off the listener callback.
            scope.launch {
                // If no BridgeService instance exists, the safe call skips the emit and the event
                // is dropped.
                BridgeService.instanceOrNull()?.emit(webAppId, "clipboard.changed", event)
            }
        }

        /**
         * IME delivery: push only into the IME currently serving the target page
         * (and only while it is still the chosen keyboard); otherwise auto-stop.
         */
        internal fun onChangedIme(webAppId: String, clipboard: ClipboardManager) {
            val app = DeftApp.instance
            // Both checks run before the clipboard is read, and a failure stops the watcher, so
            // the page gets no more events until it starts watching again.
            if (DeftInputMethodService.forPage(webAppId) == null ||
                !DeftInputMethodService.isCurrent(app)
            ) {
                stopIme(webAppId)
                return
            }
            val text = ClipboardWatchRules.textOf(clipboard.primaryClip)
            val event = buildJsonObject { put("text", text?.let { JsonPrimitive(it) } ?: JsonNull) }.toString()
            // The clipboard-watch grant is re-checked on every change; once it is
            // no longer granted the watcher is stopped rather than kept alive
            // silently dropping every event.
            scope.launch {
                // The grant lookup runs on the Default dispatcher, and delivery or stop then
                // switches to Main.
                val allowed =
                    DeftApp.instance.repository.grantLevel(webAppId, Capability.CLIPBOARD_WATCH).isGranted()
                withContext(Dispatchers.Main) {
                    if (allowed) {
                        // The keyboard is looked up again because it may have left the page during
                        // the grant check, and a null result drops the event.
                        DeftInputMethodService.forPage(webAppId)?.deliver(webAppId, "clipboard.changed", event)
                    } else {
                        stopIme(webAppId)
                    }
                }
            }
        }

        fun stopIme(webAppId: String) {
            // Removal inside the lock means that when two stops race, only one gets the watcher
            // and unregisters it while the other returns.
            val watcher = synchronized(imeWatchers) { imeWatchers.remove(webAppId) } ?: return
            watcher.manager.removePrimaryClipChangedListener(watcher.listener)
        }

        fun stopFor(webAppId: String) {
            // Same single-removal rule as stopIme, applied to the normal watcher map.
            val watcher = synchronized(watchers) { watchers.remove(webAppId) } ?: return
            watcher.manager.removePrimaryClipChangedListener(watcher.listener)
        }
    }
}
