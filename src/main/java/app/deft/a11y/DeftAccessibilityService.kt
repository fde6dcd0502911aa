package app.deft.a11y

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.special.SpecialUse
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The accessibility service behind `a11y.*`: lends the screen to the app holding the `a11y`
 * special access. It reads the active window as a node tree, acts on its nodes, dispatches
 * gestures and global actions, and forwards accessibility events to the holder as `a11y.event`.
 * Nothing is read or done while one of Deft's guarded screens is up ([A11yGuard]). While
 * connected, it keeps a [SpecialUse] claim for the holder.
 */
class DeftAccessibilityService : AccessibilityService() {

    /** One serial worker orders claim changes, as in the notification listener. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    @Volatile private var connected = false
    @Volatile private var usingFor: String? = null

    /** Nodes of the last [windowTree], by the id handed out with it. */
    private val nodes = ConcurrentHashMap<String, AccessibilityNodeInfo>()

    override fun onServiceConnected() {
        connected = true
        instance = this
        scope.launch { syncUse(currentHolder()) }
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        usingFor?.let { SpecialUse.stop(this, it, CAP) }
        usingFor = null
        scope.cancel()
        super.onDestroy()
    }

    private fun disconnect() {
        connected = false
        if (instance === this) instance = null
        nodes.clear()
        scope.launch { syncUse(null) }
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (A11yGuard.guardedVisible()) return
        val payload = buildJsonObject {
            put("type", AccessibilityEvent.eventTypeToString(event.eventType))
            put("package", event.packageName?.toString())
            put("className", event.className?.toString())
            put("text", event.text.joinToString(" "))
            put("time", event.eventTime)
        }.toString()
        scope.launch {
            val holder = currentHolder() ?: return@launch
            syncUse(holder)
            if (!DeftApp.instance.repository.grantLevel(holder, CAP).isGranted()) return@launch
            BridgeService.instanceOrNull()?.emitLive(holder, EVENT, payload)
        }
    }

    suspend fun currentHolder(): String? =
        DeftApp.instance.repository.specialHolder(CAP.exclusiveGroup!!)

    /** Moves the SpecialUse claim to [want] (null releases it); only held while connected. */
    suspend fun syncUse(want: String?) {
        val target = if (connected) want else null
        val cur = usingFor
        if (target == cur && (target == null || SpecialUse.isActive(target, CAP))) return
        if (cur != null && cur != target) SpecialUse.stop(this, cur, CAP)
        usingFor = if (target != null && SpecialUse.start(this, target, CAP)) target else null
    }

    // ── a11y.* ───────────────────────────────────────────────────────────────────────────

    /**
     * The active window as nested `{id, className, text, description, viewId, bounds, flags...,
     * children}` nodes, at most [maxDepth] deep and [maxNodes] in all; null when there is no
     * window or a guarded screen is up. The ids are valid for [perform] until the next tree.
     */
    fun windowTree(maxDepth: Int, maxNodes: Int): JsonObject? {
        if (A11yGuard.guardedVisible()) return null
        val root = rootInActiveWindow ?: return null
        nodes.clear()
        var count = 0
        fun walk(node: AccessibilityNodeInfo, depth: Int): JsonObject {
            val id = "n${count++}"
            nodes[id] = node
            val bounds = Rect().also(node::getBoundsInScreen)
            return buildJsonObject {
                put("id", id)
                put("className", node.className?.toString())
                put("text", node.text?.toString())
                put("description", node.contentDescription?.toString())
                put("viewId", node.viewIdResourceName)
                put("bounds", JsonArray(listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).map(::JsonPrimitive)))
                put("clickable", node.isClickable)
                put("editable", node.isEditable)
                put("scrollable", node.isScrollable)
                put("focused", node.isFocused)
                if (node.isCheckable) put("checked", node.isChecked)
                val children = if (depth >= maxDepth) emptyList() else (0 until node.childCount).mapNotNull { i ->
                    if (count >= maxNodes) null else node.getChild(i)?.let { walk(it, depth + 1) }
                }
                put("children", JsonArray(children))
            }
        }
        return buildJsonObject {
            put("package", root.packageName?.toString())
            put("root", walk(root, 0))
            put("truncated", count >= maxNodes)
        }
    }

    /** Performs [action] on node [nodeId] of the last tree; an error message, or null on success. */
    fun perform(nodeId: String, action: String, text: String?): String? {
        if (A11yGuard.guardedVisible()) return GUARDED
        val node = nodes[nodeId] ?: return "unknown nodeId (read a11y.windowTree first)"
        val ok = when (action) {
            "click" -> node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            "longClick" -> node.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
            "focus" -> node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            "scrollForward" -> node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
            "scrollBackward" -> node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            "setText" -> node.performAction(
                AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text.orEmpty())
                },
            )
            else -> return "unknown action: $action"
        }
        return if (ok) null else "action failed"
    }

    /** Strokes [points] (screen px) over [durationMs]; true once the system reports it completed. */
    suspend fun gesture(points: List<Pair<Float, Float>>, durationMs: Long): Boolean {
        if (A11yGuard.guardedVisible() || points.isEmpty()) return false
        val path = Path().apply {
            moveTo(points[0].first, points[0].second)
            points.drop(1).forEach { (x, y) -> lineTo(x, y) }
        }
        val stroke = GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L))
        A11yGuard.gestureStarted(durationMs)
        return try {
            suspendCancellableCoroutine { cont ->
                val callback = object : GestureResultCallback() {
                    override fun onCompleted(gestureDescription: GestureDescription?) { if (cont.isActive) cont.resume(true) }
                    override fun onCancelled(gestureDescription: GestureDescription?) { if (cont.isActive) cont.resume(false) }
                }
                if (!dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), callback, null)) {
                    cont.resume(false)
                }
            }
        } finally {
            A11yGuard.gestureEnded()
        }
    }

    /** Performs global [action]; null for an unknown one, else whether the system took it. */
    fun global(action: String): Boolean? {
        val id = GLOBAL_ACTIONS[action] ?: return null
        if (A11yGuard.guardedVisible()) return false
        return performGlobalAction(id)
    }

    companion object {
        const val EVENT = "a11y.event"
        const val GUARDED = "A Deft screen that gives permissions is open"
        private val CAP = Capability.ACCESSIBILITY

        private val GLOBAL_ACTIONS = mapOf(
            "back" to GLOBAL_ACTION_BACK,
            "home" to GLOBAL_ACTION_HOME,
            "recents" to GLOBAL_ACTION_RECENTS,
            "notifications" to GLOBAL_ACTION_NOTIFICATIONS,
            "quickSettings" to GLOBAL_ACTION_QUICK_SETTINGS,
            "powerDialog" to GLOBAL_ACTION_POWER_DIALOG,
            "lockScreen" to GLOBAL_ACTION_LOCK_SCREEN,
            "screenshot" to GLOBAL_ACTION_TAKE_SCREENSHOT,
        )

        /** The connected service, or null while it is not enabled or not bound. */
        @Volatile var instance: DeftAccessibilityService? = null
            private set

        /** Re-syncs the SpecialUse claim with the current `a11y` holder; a no-op while not connected. */
        fun syncUse(context: Context) {
            val service = instance ?: return
            service.scope.launch { service.syncUse(service.currentHolder()) }
        }
    }
}
