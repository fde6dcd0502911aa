package app.deft.bridge

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks genuine user taps per web app id and the windows they open.
 *
 * A tap (a DOWN → UP within the touch slop and the long-press timeout, with
 * no CANCEL or extra pointer in between) stamps the id's windows. Those
 * windows last [WINDOW_MS]: [consume] spends the tap once, [recent] checks
 * it without spending, and [spendForAsk] lets each arming tap pay for at
 * most one ask per [AskKind].
 */
object UserGesture {
  /** Lifetime of the windows below, in milliseconds. */
  const val WINDOW_MS = 5_000L

  /**
   * This is kept apart from lastSeen so that spending a tap in consume leaves recent unaffected.
   */
  private val lastTap = ConcurrentHashMap<String, Long>()

  /** The touch currently in progress per web app id. */
  private val downs = ConcurrentHashMap<String, Down>()

  /** The latest tap per web app id, read by [recent] (never spent). */
  private val lastSeen = ConcurrentHashMap<String, Long>()

  /** The start of the current ask window per web app id, stamped by each
   * tap and refreshed by [refreshAfterAllow]. */
  private val askAt = ConcurrentHashMap<String, Long>()

  /** The tap stamp identifying the arming tap the asks are billed against. */
  private val tapStarted = ConcurrentHashMap<String, Long>()

  /** The kinds of ask one arming tap may pay for, one of each. */
  enum class AskKind { SYSTEM, SPECIAL, CONSENT }

  /** "webAppId|kind" → the arming tap stamp that kind was last paid with. */
  private val askSpent = ConcurrentHashMap<String, Long>()

  /**
   * valid only ever goes from true to false within one touch. Only the next DOWN makes a fresh
   * record.
   */
  private data class Down(val time: Long, val x: Float, val y: Float, var valid: Boolean = true)

  /** WebView OnTouchListener hook — observe the stream and NEVER consume,
   * so the WebView keeps every touch. */
  fun track(view: View, event: MotionEvent, webAppId: String): Boolean {
    val config = ViewConfiguration.get(view.context)
    // eventTime uses the uptimeMillis clock, the same base as the SystemClock.uptimeMillis
    // defaults below.
    onTouch(
      webAppId, event.actionMasked, event.rawX, event.rawY,
      event.eventTime, config.scaledTouchSlop, ViewConfiguration.getLongPressTimeout().toLong(),
    )
    // Returning false leaves every event to the WebView.
    return false
  }

  /**
   * The classifier proper: a DOWN followed by an UP within [slopPx] of it
   * and within [maxPressMs] counts as a tap at [time].
   */
  fun onTouch(
    webAppId: String,
    action: Int,
    x: Float,
    y: Float,
    time: Long,
    slopPx: Int,
    maxPressMs: Long,
  ) {
    when (action) {
      // A new DOWN replaces any unfinished touch for this id.
      MotionEvent.ACTION_DOWN -> downs[webAppId] =
        Down(time = time, x = x, y = y)
      MotionEvent.ACTION_MOVE -> {
        val d = downs[webAppId] ?: return
        if (d.valid && moved(d, x, y, slopPx)) d.valid = false
      }
      MotionEvent.ACTION_UP -> {
        // The touch is removed first, so a second UP without a DOWN is ignored.
        val d = downs.remove(webAppId) ?: return
        // The UP position is checked too, because no MOVE may have reported the final point.
        if (!d.valid || moved(d, x, y, slopPx)) return
        val hold = time - d.time
        // A negative hold is rejected. A hold of exactly maxPressMs still counts.
        if (hold !in 0..maxPressMs) return // out of range: not a tap
        tapped(webAppId, now = time)
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
        downs[webAppId]?.let { it.valid = false }
    }
  }

  private fun moved(d: Down, x: Float, y: Float, slopPx: Int): Boolean {
    val dx = x - d.x
    val dy = y - d.y
    // Squared distances avoid a sqrt. With slop 8, dx = dy = 6 gives 72 > 64, which counts as
    // moved.
    return dx * dx + dy * dy > slopPx.toFloat() * slopPx
  }

  /** A genuine tap happened at [now]: stamp every window and start a new
   * arming tap for [spendForAsk]. */
  fun tapped(webAppId: String, now: Long = SystemClock.uptimeMillis()) {
    lastTap[webAppId] = now
    lastSeen[webAppId] = now
    askAt[webAppId] = now
    tapStarted[webAppId] = now
  }

  /** Whether [webAppId] was tapped within [WINDOW_MS] of [now] (no spend). */
  fun recent(webAppId: String, now: Long = SystemClock.uptimeMillis()): Boolean {
    val last = lastSeen[webAppId] ?: return false
    val ago = now - last
    // A stamp later than now is rejected. An age of exactly WINDOW_MS still counts.
    return ago in 0..WINDOW_MS
  }

  /** Consume [webAppId]'s tap: true when it happened within [WINDOW_MS] of
   * [now]. Always removes the tap stamp, so a tap is spent at most once. */
  fun consume(webAppId: String, now: Long = SystemClock.uptimeMillis()): Boolean {
    // The stamp is removed even when it is too old, so a stale tap is discarded as well.
    val tapped = lastTap.remove(webAppId) ?: return false
    val ago = now - tapped
    return ago in 0..WINDOW_MS
  }

  /** Spend one [kind] ask for the current arming tap. Returns false outside
   * the ask window, without an arming tap, or when that kind was already
   * paid for with this tap. */
  fun spendForAsk(
    webAppId: String,
    kind: AskKind,
    now: Long = SystemClock.uptimeMillis(),
  ): Boolean {
    val debit = askAt[webAppId] ?: return false
    val ago = now - debit
    if (ago !in 0..WINDOW_MS) return false

    val startedAt = tapStarted[webAppId] ?: return false
    val spentKey = "$webAppId|${kind.name}"
    val spent = askSpent[spentKey]
    // Example: a tap at 1000 is paid for SYSTEM, so 1000 is stored. A second SYSTEM ask is refused
    // until a later tap, say at 3000, raises tapStarted.
    if (spent != null && spent >= startedAt) return false
    askSpent[spentKey] = startedAt
    return true
  }

  /** Restart the ask window at [now] without starting a new arming tap. */
  fun refreshAfterAllow(webAppId: String, now: Long = SystemClock.uptimeMillis()) {
    // tapStarted is left alone, so kinds already paid stay paid.
    askAt[webAppId] = now
  }

  /** Drop [webAppId]'s ask window, arming tap and spent-ask ledger. */
  fun forgetAsks(webAppId: String) {
    askAt.remove(webAppId)
    tapStarted.remove(webAppId)
    val prefix = "$webAppId|"
    // The trailing "|" stops id "a" from clearing "ab|SYSTEM". Keys are collected first, then
    // removed.
    askSpent.keys.filter { it.startsWith(prefix) }.forEach { askSpent.remove(it) }
  }
}
