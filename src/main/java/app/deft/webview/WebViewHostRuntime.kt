package app.deft.webview

import android.webkit.WebView
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import java.util.IdentityHashMap

/**
 * Process-wide coordinator for webview pause/resume.
 *
 * Every attached webview is tracked here by identity, and
 * onResume()/onPause()/resumeTimers()/pauseTimers() are applied natively
 * according to the actions reported by WebViewHostPauseGate. The gate works
 * on post-state, so the order in which callers report events does not matter.
 */
object WebViewHostRuntime {

    private val lock = Any()
    // Identity-keyed set of currently attached views.
    private val views = IdentityHashMap<WebView, Unit>()
    private val gate = WebViewHostPauseGate()
    private val hiddenWallpapers = IdentityHashMap<WebView, Unit>()

    /** Track a webview for app-wide pause/resume. Called at attach time. If the
     *  views are already running, the view catches up immediately. */
    fun attach(view: WebView) {
        val resumeNow: Boolean
        synchronized(lock) {
            views[view] = Unit
            // Read in the same critical section as the insert, so any later RESUME_ALL includes
            // this view in its snapshot. Native calls run after the lock is released, as
            // everywhere in this object.
            resumeNow = gate.keepsViewsRunning
        }
        if (resumeNow) {
            view.onResume()
            view.resumeTimers()
        }
    }

    fun detach(view: WebView) {
        synchronized(lock) { views.remove(view) }
    }

    /** A host window became resumed. Restarts webview cores + timers, but
     *  only if no other host or foreground service was already keeping them
     *  running. */
    fun hostResumed() {
        val action = synchronized(lock) { gate.resume() }
        if (action == WebViewHostPauseGate.Action.RESUME_ALL) applyResume()
    }

    /** A host window left resumed. Pauses the views when nothing else keeps
     *  them running, and the timers too when nothing needs those. */
    fun hostPaused() {
        val action = synchronized(lock) { gate.pause() }
        when (action) {
            WebViewHostPauseGate.Action.PAUSE_ALL -> applyPause()
            WebViewHostPauseGate.Action.PAUSE_VIEWS -> applyPause(keepTimers = true)
            else -> {}
        }
    }

    /** A background run started out-of-band of the host lifecycle. Timers
     *  resume so the body's intervals fire while no host is resumed, and stay
     *  running until the matching backgroundEnded(). Callers own the
     *  balance. */
    fun backgroundStarted(view: WebView) {
        val action = synchronized(lock) { gate.backgroundStarted() }
        // resumeTimers() acts on all webviews in the process, so calling it on the one view passed
        // in is enough.
        if (action == WebViewHostPauseGate.Action.RESUME_TIMERS) view.resumeTimers()
    }

    /** The matching backgroundStarted() finished. Timers pause again only if
     *  nothing else still needs them. */
    fun backgroundEnded(view: WebView) {
        val action = synchronized(lock) { gate.backgroundEnded() }
        if (action == WebViewHostPauseGate.Action.PAUSE_TIMERS) view.pauseTimers()
    }

    /** A foreground service started. Keeps every webview running until its
     *  matching fgsEnded(). */
    fun fgsStarted() {
        val action = synchronized(lock) { gate.fgsStarted() }
        if (action == WebViewHostPauseGate.Action.RESUME_ALL) {
            applyResume()
        }
    }

    fun fgsEnded() {
        val action = synchronized(lock) { gate.fgsEnded() }
        when (action) {
            WebViewHostPauseGate.Action.PAUSE_ALL -> applyPause()
            WebViewHostPauseGate.Action.PAUSE_VIEWS -> applyPause(keepTimers = true)
            else -> {}
        }
    }

    /** A wallpaper became visible. It owns the WebView as well as a timer
     *  reference, so the view resumes even when no host is resumed. */
    fun wallpaperShown(view: WebView) {
        val action: WebViewHostPauseGate.Action
        synchronized(lock) {
            // A visible wallpaper must not stay parked, or the next app-wide pause would pause it
            // while it is shown.
            hiddenWallpapers.remove(view)
            // Counted in the gate as a background run, so each wallpaperShown needs one
            // wallpaperHidden to keep the count balanced.
            action = gate.backgroundStarted()
        }
        // Called unconditionally, because a wallpaper renders without any resumed host and cannot
        // wait for RESUME_ALL.
        view.onResume()
        if (action == WebViewHostPauseGate.Action.RESUME_TIMERS) view.resumeTimers()
    }

    /** A wallpaper is no longer visible. If the views are still kept running
     *  it can't pause now, so it is remembered and paused by the next
     *  app-wide pause. */
    fun wallpaperHidden(view: WebView) {
        val (action, paused) = synchronized(lock) {
            val a = gate.backgroundEnded()
            // Read after the decrement, so only this wallpaper's own visibility is removed from
            // the state being checked.
            val p = !gate.keepsViewsRunning
            // The set is identity-keyed, so a view is parked at most once however often it is
            // hidden.
            if (!p) hiddenWallpapers[view] = Unit
            a to p
        }
        if (paused) view.onPause()
        if (action == WebViewHostPauseGate.Action.PAUSE_TIMERS) view.pauseTimers()
    }

    fun ownerResumed(token: Any, view: WebView) {
        val action = synchronized(lock) { gate.ownerResumed(token) }
        if (action == WebViewHostPauseGate.Action.RESUME_TIMERS) view.resumeTimers()
    }

    fun ownerPaused(token: Any, view: WebView) {
        val action = synchronized(lock) { gate.ownerPaused(token) }
        if (action == WebViewHostPauseGate.Action.PAUSE_TIMERS) view.pauseTimers()
    }

    /** Forget a wallpaper view once it is destroyed, so the hidden set does not
     *  keep a strong reference to it. No native pause is applied. */
    fun wallpaperGone(view: WebView) =
        synchronized(lock) { hiddenWallpapers.remove(view); Unit }

    /** The app's foreground service was stopped: tells the app `fgs.stopped`. */
    suspend fun fgsStopped(webAppId: String, payload: String) = deliver(webAppId, "fgs.stopped", payload)

    /** A media button press for the app: tells it `media.action`. */
    suspend fun mediaAction(webAppId: String, payload: String) = deliver(webAppId, "media.action", payload)

    /** Emits live when the bridge service runs, otherwise queues the event for the app's next session. */
    private suspend fun deliver(webAppId: String, event: String, payload: String) {
        val service = BridgeService.instanceOrNull()
        if (service != null) service.emit(webAppId, event, payload)
        else DeftApp.instance.repository.enqueueEvent(webAppId, event, payload)
    }

    /**
     * Copied under the lock, so the native calls iterate a list that attach and detach cannot
     * change mid-loop.
     */
    private fun snapshot(): List<WebView> = synchronized(lock) { views.keys.toList() }

    private fun applyResume() {
        snapshot().forEach {
            it.onResume()
            it.resumeTimers()
        }
    }

    private fun applyPause(keepTimers: Boolean = false) {
        val all = snapshot()
        all.forEach { it.onPause() }
        // Hidden wallpapers that could not pause when hidden pause now.
        val hidden = synchronized(lock) {
            // Drained here, so each parked wallpaper is paused once and is not referenced
            // afterwards.
            val out = hiddenWallpapers.keys.toList()
            hiddenWallpapers.clear()
            out
        }
        hidden.forEach { it.onPause() }
        // pauseTimers() is process-wide, so one view is enough.
        if (!keepTimers) (all.firstOrNull() ?: hidden.firstOrNull())?.pauseTimers()
    }
}
