package app.deft.wallpaper

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.math.roundToInt

// Pure logic of the live wallpaper: the JSON payloads it dispatches to the view, the frame-cap JS,
// and the throttle/pacing decisions. No android.* here (kotlinx.serialization only).
//
// The view receives touch events {x,y,action} (CSS px) and offsets events {xOffset,yOffset} (0-1).
object WallpaperSpec {
    const val TOUCH_EVENT = "wallpaper.touch"
    const val OFFSETS_EVENT = "wallpaper.offsets"

    // Touch moves and offset changes are rate-limited to ~30 Hz.
    const val MIN_EVENT_GAP_MS = 33L

    // Engine frame-rate caps: normal and while the battery saver is on.
    const val FPS = 30
    /**
     * frameGapMs turns this into a 67 ms gap (1000/15 = 66.7, rounded). FPS gives 33 ms.
     */
    const val FPS_SAVER = 15

    // Record at most one wallpaper.used row per day.
    const val USE_LOG_GAP_MS = 24L * 60 * 60 * 1_000

    /**
     * These values equal MotionEvent's ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL. They
     * are copied here so this file needs no android.* import.
     */
    const val ACTION_DOWN = 0
    const val ACTION_UP = 1
    const val ACTION_MOVE = 2
    const val ACTION_CANCEL = 3

    // (masked) MotionEvent action → SDK action, or null for actions that are not forwarded.
    fun touchAction(masked: Int): String? = when (masked) {
        // These strings go into the action field of touchPayload.
        ACTION_DOWN -> "down"
        ACTION_UP -> "up"
        ACTION_MOVE -> "move"
        ACTION_CANCEL -> "cancel"
        else -> null
    }

    // A move is dropped when it lands inside the rate-limit gap since the last forwarded move; every
    // non-move action always passes.
    fun touchPasses(action: String, lastMoveMs: Long?, nowMs: Long): Boolean = when (action) {
        "move" -> lastMoveMs == null ||
            // `now < last` = the clock stepped back: the window is meaningless, send.
            nowMs < lastMoveMs ||
            nowMs - lastMoveMs >= MIN_EVENT_GAP_MS
        else -> true
    }

    // How long an offset change must wait so at most one offsets event goes out per MIN_EVENT_GAP_MS;
    // 0 = send now. Same stepped-clock guard as touchPasses.
    fun offsetsDelay(lastSentMs: Long?, nowMs: Long): Long = when {
        // Worked example: last sent at 100 ms and now 110 ms gives a wait of 33 - 10 = 23 ms.
        lastSentMs == null || nowMs < lastSentMs -> 0L
        nowMs - lastSentMs >= MIN_EVENT_GAP_MS -> 0L
        else -> MIN_EVENT_GAP_MS - (nowMs - lastSentMs)
    }

    // Target engine frame rate: invisible → 0, visible+powerSave → saver rate, visible otherwise → FPS.
    fun targetFps(visible: Boolean, powerSave: Boolean): Int = when {
        // A rate of 0 makes frameGapMs return 0, which frameCapJs treats as no cap.
        !visible -> 0
        powerSave -> FPS_SAVER
        else -> FPS
    }

    // Per-frame gap driving the injected requestAnimationFrame cap; 0 when fps is 0 or less.
    fun frameGapMs(fps: Int): Int = if (fps <= 0) 0 else (1_000.0 / fps).roundToInt()

    // True when wallpaper.used should be logged: first ever open, a stepped clock, or ≥ one day since.
    fun shouldLogUse(lastMs: Long?, nowMs: Long): Boolean =
        lastMs == null || nowMs < lastMs || nowMs - lastMs >= USE_LOG_GAP_MS

    // {x,y,action} in CSS px (device pixels / density) plus the phase.
    fun touchPayload(xPx: Float, yPx: Float, density: Float, action: String): String {
        // A zero, negative or NaN density falls back to 1. Dividing by it would otherwise give
        // Infinity or NaN in the JSON.
        val d = if (density > 0f) density else 1f
        return buildJsonObject {
            // Worked example: 301 px at density 2.75 is 109.45 CSS px, which is sent as 109.5.
            put("x", JsonPrimitive(round1(xPx / d)))
            put("y", JsonPrimitive(round1(yPx / d)))
            put("action", JsonPrimitive(action))
        }.toString()
    }

    // Workspace pan offsets, clamped to 0..1 and rounded to four decimals.
    fun offsetsPayload(xOffset: Float, yOffset: Float): String = buildJsonObject {
        put("xOffset", JsonPrimitive(clamp01(xOffset)))
        put("yOffset", JsonPrimitive(clamp01(yOffset)))
    }.toString()

    // Wraps requestAnimationFrame so callbacks fire at most once per `gapMs` (0 = no cap). The gap
    // can be changed later through window.__deftWallpaperFrameGap; the script is idempotent across
    // re-injection.
    fun frameCapJs(gapMs: Int): String =
        "(function(){if(window.__deftWallpaperFrameGap)return;" +
            "var raf=window.requestAnimationFrame.bind(window),caf=window.cancelAnimationFrame.bind(window);" +
            // due = earliest timestamp for the next frame, with 2 ms slack.
            "var gap=$gapMs,due=0,cur=-1,seq=0,live=new Map();" +
            "Object.defineProperty(window,'__deftWallpaperFrameGap',{value:function(ms){gap=+ms||0;}});" +
            "window.requestAnimationFrame=function(cb){var id=++seq;" +
            "var step=function(t){if(!live.has(id))return;" +
            "if(t!==cur&&t<due){live.set(id,raf(step));return;}" +
            "if(t!==cur){cur=t;due=t+gap-2;}" +
            "live.delete(id);cb(t);};" +
            "live.set(id,raf(step));return id;};" +
            "window.cancelAnimationFrame=function(id){var r=live.get(id);" +
            "if(r!==undefined){caf(r);live.delete(id);}};" +
            "})();"

    // Run before the page is torn down when its app loses the wallpaper slot: fires `pagehide` so
    // the page can save its state and stop its work.
    const val DRAIN_JS = "(function(){try{window.dispatchEvent(new PageTransitionEvent('pagehide',{persisted:false}));}catch(e){}})();"

    // Rounds to one decimal place.
    private fun round1(v: Float): Double = (v * 10.0).roundToInt() / 10.0

    /**
     * NaN is handled first because coerceIn would pass it through unchanged. Worked example:
     * 0.123456 becomes 0.1235, and 1.7 becomes 1.0.
     */
    private fun clamp01(v: Float): Double =
        if (v.isNaN()) 0.0 else (v.coerceIn(0f, 1f) * 10_000f).roundToInt() / 10_000.0
}
