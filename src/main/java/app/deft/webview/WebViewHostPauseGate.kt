package app.deft.webview

/**
 * Pure pause state machine behind WebViewHostRuntime. Four things can each
 * keep webviews or their timers running: host state resumed, a declared
 * foreground service, a background run, or a registered owner. Hosts and
 * foreground services keep the views running; background runs and owners
 * only keep the timers running. The app-wide pause fires only when the last
 * of them goes away; the views-only pause fires when no host or foreground
 * service is left but timers are still needed.
 *
 * Every transition ends in a state that is correct for that state's own
 * inputs, independent of arrival order.
 */
class WebViewHostPauseGate {

    enum class Action { RESUME_ALL, PAUSE_ALL, PAUSE_VIEWS, RESUME_TIMERS, PAUSE_TIMERS, NONE }

    var resumedHosts = 0
        private set
    var foregroundServices = 0
        private set
    var backgroundRuns = 0
        private set
    private val owners = HashSet<Any>()

    /** A host window became resumed. */
    fun resume(): Action {
        // Read before the increment, so only the step from stopped to running reports RESUME_ALL.
        // A second host gets NONE.
        val wasRunning = keepsViewsRunning
        resumedHosts++
        return if (wasRunning) Action.NONE else Action.RESUME_ALL
    }

    /** A host window left resumed. */
    fun pause(): Action {
        // Guarded so an unmatched pause cannot drive the count negative. It still reports whatever
        // the current state needs.
        if (resumedHosts > 0) resumedHosts--
        return pauseIfIdle()
    }

    /** A background run started — timers must fire while no host is
     *  resumed. Held until the matching backgroundEnded(). */
    fun backgroundStarted(): Action {
        // When views already run, their timers run too, so no RESUME_TIMERS is reported.
        val running = keepsViewsRunning || timersWithoutHosts
        backgroundRuns++
        return if (running) Action.NONE else Action.RESUME_TIMERS
    }

    fun backgroundEnded(): Action {
        // An end without a matching start is ignored and pauses nothing.
        if (backgroundRuns == 0) return Action.NONE
        backgroundRuns--
        return timersIfIdle()
    }

    /** An owner started needing timers. Each token counts once. */
    fun ownerResumed(token: Any): Action {
        val running = keepsViewsRunning || timersWithoutHosts
        // A token already present leaves the set unchanged and returns NONE. Repeated resumes from
        // one owner therefore need only one ownerPaused.
        if (!owners.add(token)) return Action.NONE
        return if (running) Action.NONE else Action.RESUME_TIMERS
    }

    /** Idempotently remove an owner. Late callbacks for an owner the gate
     *  never saw are ignored, so they cannot disturb a balance they did not
     *  create. */
    fun ownerPaused(token: Any): Action {
        if (!owners.remove(token)) return Action.NONE
        return timersIfIdle()
    }

    private fun timersIfIdle(): Action =
        if (keepsViewsRunning || timersWithoutHosts) Action.NONE else Action.PAUSE_TIMERS

    /** A foreground service started. */
    fun fgsStarted(): Action {
        val wasRunning = keepsViewsRunning
        foregroundServices++
        return if (wasRunning) Action.NONE else Action.RESUME_ALL
    }

    fun fgsEnded(): Action {
        if (foregroundServices == 0) return Action.NONE
        foregroundServices--
        return pauseIfIdle()
    }

    private fun pauseIfIdle(): Action =
        when {
            // Views are checked first. For example, a host pausing while one background run is
            // open gives PAUSE_VIEWS. With no run and no owner it gives PAUSE_ALL.
            keepsViewsRunning -> Action.NONE
            timersWithoutHosts -> Action.PAUSE_VIEWS
            else -> Action.PAUSE_ALL
        }

    val keepsViewsRunning: Boolean
        get() = resumedHosts > 0 || foregroundServices > 0

    private val timersWithoutHosts: Boolean
        get() = backgroundRuns > 0 || owners.isNotEmpty()

    val hasResumedHosts: Boolean get() = resumedHosts > 0
    val resumedOwners: Int get() = owners.size
}
