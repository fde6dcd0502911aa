package app.deft.a11y

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import app.deft.bridge.A11ySpec
import java.util.Collections
import java.util.WeakHashMap
import kotlin.ranges.coerceAtLeast

/**
 * Tracks which guarded launcher activities and home activities are started, and wraps their
 * window callbacks in a [TouchGuard] so user touches are swallowed while an agent gesture is in
 * flight.
 */
object A11yGuard : Application.ActivityLifecycleCallbacks {
  /** Guarded launcher activities that are currently started. */
  private val started: MutableSet<Activity> =
    Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

  /**
   * Activities created before this call never get their window callback wrapped.
   */
  fun install(app: Application) {
    app.registerActivityLifecycleCallbacks(this)
  }

  /** Whether a guarded activity is started, or the agent panel is open over a started home. */
  fun guardedVisible(): Boolean =
    agentPanelGuards() || synchronized(started) { started.isNotEmpty() }

  /** Time, in uptime millis, until which a gesture is treated as in flight. */
  @Volatile private var gestureUntil = 0L

  /** Holds the touch guard up for the gesture's duration plus [GRACE_MS]. */
  fun gestureStarted(durationMs: Long) {
    // At uptime 10_000 with durationMs 300, touches are swallowed until 10_450.
    gestureUntil = SystemClock.uptimeMillis() + durationMs + GRACE_MS
  }

  /** Keeps the touch guard up for [GRACE_MS] after a gesture ends. */
  fun gestureEnded() {
    // This replaces the deadline rather than extending it. If called early, it cuts short the
    // window set by gestureStarted.
    gestureUntil = SystemClock.uptimeMillis() + GRACE_MS
  }

  /**
   * Uptime never jumps when the wall clock is changed, so the deadline cannot be skipped or
   * stretched.
   */
  private fun gestureInFlight(): Boolean = SystemClock.uptimeMillis() < gestureUntil

  /** Extra time the touch guard stays up past a gesture. */
  private const val GRACE_MS = 150L

  /** True for activities that [A11ySpec] lists as guarded launcher activities. */
  private fun guarded(activity: Activity): Boolean = A11ySpec.guardedLauncherActivity(activity.javaClass.name)

  /** Activities whose touches get wrapped: the guarded ones and home. */
  private fun touchGuarded(activity: Activity): Boolean =
    guarded(activity) || activity.javaClass.name == "app.deft.ui.home.HomeActivity"

  /** Home activities that are currently started. */
  private val homeStarted: MutableSet<Activity> =
    Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

  fun agentPanelShown(shown: Boolean) {
    // This is a counter, not a flag, so nested opens stay balanced. Two shows and one hide leave
    // it at 1, still open. A hide with no matching show stays at 0 instead of going negative.
    agentPanelOpen = (agentPanelOpen + if (shown) 1 else -1).coerceAtLeast(0)
  }
  @Volatile private var agentPanelOpen = 0

  private fun agentPanelGuards(): Boolean =
    agentPanelOpen > 0 && synchronized(homeStarted) { homeStarted.isNotEmpty() }

  override fun onActivityPostCreated(
    activity: Activity,
    savedInstanceState: Bundle?,
  ) {
    // This runs after the activity's own onCreate, so a callback it set there is wrapped rather
    // than overwritten.
    if (!touchGuarded(activity)) return
    val window = activity.window ?: return
    val original = window.callback ?: return
    // onActivityPostCreated can run more than once for the same window, for example if install is
    // called twice. This check stops a guard from wrapping another guard.
    if (original is TouchGuard) return
    // Home gets always = false, so its touches are swallowed only while the agent panel is open
    // over it. Guarded activities swallow touches during every gesture.
    window.callback = TouchGuard(original, guarded(activity))
  }

  override fun onActivityStarted(activity: Activity) {
    if (guarded(activity)) started.add(activity)
    // Home goes only into homeStarted, so guardedVisible counts it only while the agent panel is
    // open.
    if (activity.javaClass.name == "app.deft.ui.home.HomeActivity") homeStarted.add(activity)
  }

  override fun onActivityStopped(activity: Activity) {
    // Removing an activity that is not in the set does nothing, so no type check is needed.
    started.remove(activity)
    homeStarted.remove(activity)
  }

  override fun onActivityDestroyed(activity: Activity) {
    started.remove(activity)
    homeStarted.remove(activity)
  }

  // — Lifecycle observations that do not need to be reacted to, but the interface requires them.
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  /**
   * Swallows touch dispatch while a gesture is in flight: always when [always] is set, otherwise
   * only while the agent panel is open over a started home. Everything else is forwarded to
   * [inner] unchanged.
   */
  private class TouchGuard(private val inner: Window.Callback, private val always: Boolean) : Window.Callback {
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
      // Returning true marks the touch as consumed, so the wrapped callback and its views never
      // see it. All other event types pass through.
      if (gestureInFlight() && (always || agentPanelGuards())) return true
      return inner.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean = inner.dispatchKeyEvent(event)

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean =
      inner.dispatchKeyShortcutEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean =
      inner.dispatchTrackballEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean =
      inner.dispatchGenericMotionEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
      inner.dispatchPopulateAccessibilityEvent(event)

    override fun onCreatePanelView(featureId: Int): View? = inner.onCreatePanelView(featureId)

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
      inner.onCreatePanelMenu(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
      inner.onPreparePanel(featureId, view, menu)

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
      inner.onMenuOpened(featureId, menu)

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
      inner.onMenuItemSelected(featureId, item)

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
      inner.onWindowAttributesChanged(attrs)

    override fun onContentChanged() = inner.onContentChanged()

    override fun onWindowFocusChanged(hasFocus: Boolean) = inner.onWindowFocusChanged(hasFocus)

    override fun onAttachedToWindow() = inner.onAttachedToWindow()

    override fun onDetachedFromWindow() = inner.onDetachedFromWindow()

    override fun onPanelClosed(featureId: Int, menu: Menu) =
      inner.onPanelClosed(featureId, menu)

    override fun onSearchRequested(): Boolean = inner.onSearchRequested()

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean =
      inner.onSearchRequested(searchEvent)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
      inner.onWindowStartingActionMode(callback)

    override fun onWindowStartingActionMode(
      callback: ActionMode.Callback?,
      type: Int,
    ): ActionMode? = inner.onWindowStartingActionMode(callback, type)

    override fun onActionModeStarted(mode: ActionMode?) = inner.onActionModeStarted(mode)

    override fun onActionModeFinished(mode: ActionMode?) = inner.onActionModeFinished(mode)
  }
}
