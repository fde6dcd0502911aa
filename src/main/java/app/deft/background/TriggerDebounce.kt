package app.deft.background

/**
 * Collapse eager, churning event sources into one trigger per
 * settled state.
 *
 * Android's network callbacks report every capability change as it
 * happens and churn through transient states during handovers, so
 * firing a wake for each event would turn one roam into several
 * triggers.
 *
 * So a changed state must be QUIET for [quietMs] before it fires, and a
 * change back to the last delivered state before the delay elapses
 * means nobody should wake. Pure but for its timestamps; the caller
 * supplies `SystemClock.elapsedRealtime()`.
 */
class TriggerDebounce<T : Any>(private val quietMs: Long) {
    /**
     * Null until baseline, so before it any state counts as a change.
     */
    private var last: T? = null
    private var pending: T? = null
    private var changedAt = 0L

    /**
     * The state we arrived at when subscribing: not a change, so not
     * a trigger, and the reference a change is compared against.
     */
    fun baseline(state: T) {
        last = state
        pending = null
    }

    /** Record [state]; returns the elapsed-ms deadline to arm a timer
     *  for (null: nothing to fire — a no-op, or a collapsed flap). */
    fun offer(state: T, now: Long): Long? {
        if (state == last) {
            pending = null
            return null
        }
        // Repeating the pending state keeps its clock; a new one restarts it. Example, quietMs 30
        // 000: A at 0 gives 30 000, A at 10 000 still 30 000, B at 12 000 gives 42 000.
        if (state != pending) {
            pending = state
            changedAt = now
        }
        return changedAt + quietMs
    }

    /** The state to deliver now, or null if nothing is pending or it
     *  has not yet been quiet long enough. */
    fun due(now: Long): T? {
        val state = pending ?: return null
        if (now - changedAt < quietMs) return null
        pending = null
        // The delivered state becomes the reference, so a later return to the old one is a change.
        last = state
        return state
    }
}
