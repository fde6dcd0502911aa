package app.deft.background

import kotlin.collections.ArrayDeque

/**
 * Pure policy for the background runner's serialization: caps, the
 * coalesce rule, and expiry accounting. Kept free of Android types.
 *
 * ## Admission ([offer])
 * - A second `periodic` for an app whose queue already holds one is
 *   COALESCED.
 * - Otherwise bounded by a per-app queue cap; overflow is refused
 *   as QUEUE_FULL.
 * - An URGENT trigger queues AHEAD of non-urgent ones in the same
 *   queue, behind earlier urgents.
 *
 * ## Starting ([poll])
 * Per-app single-running; a process-wide concurrent ceiling; and a
 * per-app starts-per-hour budget. Every dequeue purges EXPIRED
 * triggers, reporting them separately from over-budget drops.
 *
 * ## Expiry ([expired] / [joins])
 * A run is past its budget [budgetMs] after it started. A trigger
 * JOINS a running app's run when its whole `expires` window fits
 * inside what remains of that run's budget; else it queues.
 */
class RunnerQueue(
    val maxQueued: Int = MAX_QUEUED,
    val maxPerHour: Int = MAX_PER_HOUR,
    /** Run budget per start, in ms. */
    val budgetMs: Long = BUDGET_MS,
    val maxRunning: Int = MAX_RUNNING,
) {
    enum class Offer { ACCEPTED, COALESCED, QUEUE_FULL }

    data class Poll(
        /** The next trigger to run, or null when the app waits. */
        val start: BackgroundTrigger?,
        /** Over-budget drops purged while scanning, returned so the
         *  caller can report each. */
        val dropped: List<BackgroundTrigger>,
        /** Triggers whose `expires` passed BEFORE they started. */
        val expired: List<BackgroundTrigger> = emptyList(),
    )

    /** app id → FIFO of accepted, not-yet-started triggers. */
    private val queues = HashMap<String, ArrayDeque<BackgroundTrigger>>()

    /** app id → the run in progress. */
    private val running = HashMap<String, BackgroundTrigger>()

    /** app id → times of that app's recent EXECUTED starts (the
     *  per-app hourly budget). */
    private val starts = HashMap<String, ArrayDeque<Long>>()

    fun offer(appId: String, trigger: BackgroundTrigger): Offer {
        val queue = queues.getOrPut(appId) { ArrayDeque() }
        /**
         * The coalesce check runs before the cap, so a second periodic is reported COALESCED even
         * when the queue is full.
         */
        if (trigger.name == PERIODIC && queue.any { it.name == PERIODIC }) {
            return Offer.COALESCED
        }
        if (queue.size >= maxQueued) return Offer.QUEUE_FULL // bounded, always
        if (trigger.urgent) {
            // Jump ahead of deferrable work, behind earlier urgents.
            val at = queue.indexOfFirst { !it.urgent }
            // Example: queue [U1, N1, N2] plus urgent U2 gives index 1, so [U1, U2, N1, N2]; with
            // no non-urgent entry it goes last.
            if (at < 0) queue.addLast(trigger) else queue.add(at, trigger)
        } else queue.addLast(trigger)
        return Offer.ACCEPTED
    }

    /**
     * Take the next trigger for [appId] if the app is free to start
     * one. Also purges expired triggers (returned separately) and
     * over-budget ones (returned for notification).
     */
    fun poll(appId: String, now: Long): Poll {
        // These refusals purge nothing, so expired triggers stay queued until the app can actually
        // start.
        if (appId in running) return Poll(null, emptyList())
        if (running.size >= maxRunning) return Poll(null, emptyList())
        val queue = queues[appId] ?: return Poll(null, emptyList())
        val window = starts.getOrPut(appId) { ArrayDeque() }
        prune(window, now)
        val dropped = ArrayList<BackgroundTrigger>()
        val expired = ArrayList<BackgroundTrigger>()
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            // A null expiresAt never expires; an expiresAt equal to now already counts as expired.
            if (next.expiresAt?.let { now >= it } == true) {
                // Dead before it ever started.
                expired.add(next)
                continue
            }
            // Expiry is tested first, so a trigger that is both expired and over budget is
            // reported as expired. The window does not grow in this loop, so once over budget
            // every remaining live trigger is dropped.
            if (window.size >= maxPerHour) {
                // Over the app's hourly budget: the trigger is
                // dropped, never requeued, but NOT silently (the
                // caller gets it back).
                dropped.add(next)
                continue
            }
            // Expired and dropped triggers therefore never use up the hourly budget.
            window.addLast(now) // the hourly budget charges at START
            running[appId] = next
            if (queue.isEmpty()) queues.remove(appId) // no empty-deque leaks
            return Poll(next, dropped, expired)
        }
        // Reached only when every queued trigger was expired or dropped.
        queues.remove(appId)
        return Poll(null, dropped, expired)
    }

    /** The app's run ended (any outcome): it may start its next. */
    fun finished(appId: String) {
        // The start stays charged to the hour window; finishing refunds nothing.
        running.remove(appId)
    }

    fun isRunning(appId: String): Boolean = appId in running

    fun queued(appId: String): Int = queues[appId]?.size ?: 0

    /** Apps with queued work and nothing in flight. */
    fun waitingApps(): List<String> = queues.keys.filter { it !in running }

    /** Remove and return an app's pending queue (its hour-budget
     *  entries stay charged). */
    fun clear(appId: String): List<BackgroundTrigger> =
        queues.remove(appId)?.toList().orEmpty()

    /**
     * Adopt earlier starts into [appId]'s hour window: only those in
     * the hour up to [now] are kept, merged in order with the starts
     * already tracked.
     *
     * @param times start times to adopt.
     */
    fun seed(appId: String, times: List<Long>, now: Long) {
        val window = starts.getOrPut(appId) { ArrayDeque() }
        // The kept range is (now - HOUR_MS, now], matching prune; sorting keeps the window
        // ascending, which prune relies on.
        val merged = (window + times.filter { it > now - HOUR_MS && it <= now }).sorted()
        window.clear()
        window.addAll(merged)
    }

    /** Starts charged to [appId] in the last hour (for the UI cap). */
    fun runsInLastHour(appId: String, now: Long): Int {
        val window = starts[appId] ?: return 0
        prune(window, now)
        return window.size
    }

    // ---- expiry, over the process's run ----

    /** Whether a run that started at [startedAt] is past its budget. */
    fun expired(startedAt: Long, now: Long): Boolean = now - startedAt >= budgetMs

    /** Remaining run budget, between 0 and [budgetMs]. */
    fun remainingMs(startedAt: Long, now: Long): Long =
        (budgetMs - (now - startedAt)).coerceIn(0L, budgetMs)

    /**
     * Whether [trigger] can join the run under way (started
     * [startedAt], the run's clock now at [elapsedNow], "now" on the
     * trigger's clock is [now]): its whole `expires` window must fall
     * inside what budget remains. No `expires` means no bound, so it
     * queues rather than joins.
     */
    fun joins(startedAt: Long, elapsedNow: Long, trigger: BackgroundTrigger, now: Long): Boolean {
        val until = trigger.expiresAt ?: return false
        if (startedAt <= 0L) return false
        // Remaining budget is read on the run's clock, the window on the trigger's. Example:
        // started 10 000 and elapsedNow 18 000 leave 22 000, so a 20 000 window joins and a 25 000
        // one queues.
        return remainingMs(startedAt, elapsedNow) >= until - now
    }

    private fun prune(window: ArrayDeque<Long>, now: Long) {
        // Only the front is removed, so the window must stay ascending; an entry exactly an hour
        // old is removed.
        while (window.isNotEmpty() && window.first() <= now - HOUR_MS) window.removeFirst()
    }

    companion object {
        const val MAX_QUEUED = 10
        const val MAX_PER_HOUR = 60

        /** Run budget per start. */
        const val BUDGET_MS = 30_000L

        const val MAX_RUNNING = 3
        const val HOUR_MS = 3_600_000L

        /** The trigger name the coalescing rule applies to. */
        const val PERIODIC = "periodic"
    }
}
