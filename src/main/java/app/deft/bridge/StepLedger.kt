package app.deft.bridge

import java.time.LocalDate

/**
 * The day-split math behind the pedometer: the sensor's running total is turned into per-day counts.
 *
 * `today` = the current day's counter delta since the first reading we saw for that day, so every
 * day rises from 0. Day changes are detected from readings, and a counter reset without a date
 * change is caught by the `counter < last` check. All state is a pure fold over ([State], counter,
 * date); the store only persists it.
 */
object StepLedger {

    /** Pedometer days older than this (relative to the newest day) are forgotten. */
    const val KEEP_DAYS = 30

    data class State(
        val date: String? = null,
        /** The counter at the first reading of [date], or the negated pre-reset steps mid-day. */
        val dayBase: Long = 0,
        val lastCounter: Long = 0,
        /** Finished days → step count, for up to [KEEP_DAYS]. */
        val days: Map<String, Int> = emptyMap(),
    )

    /** Today's steps: the counter delta since [State.dayBase], clamped into the `Int` range. */
    fun todaySteps(state: State): Int =
        (state.lastCounter - state.dayBase).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /** Folds one counter reading taken on [date] into the ledger. */
    fun onReading(state: State, counter: Long, date: String): State {
        /**
         * On the very first reading, basing the day on this counter makes today start at 0, and
         * archived days carry over.
         */
        val current = state.date ?: return State(date, counter, counter, state.days)
        return when {
            // Reset example: after 120 steps the counter restarts at 5, giving dayBase -120 and
            // today 5 - (-120) = 125.
            date == current ->
                if (counter < state.lastCounter)
                    // The counter reset today: keep today's count, rebase on the fresh counter.
                    State(current, -todaySteps(state).toLong(), counter, state.days)
                else state.copy(lastCounter = counter)
            // Dates are compared as strings, which sorts correctly only for the ISO yyyy-MM-dd
            // form that LocalDate.parse expects.
            date < current -> state // a stale reading surfacing out of order — never rewind a day
            else -> {
                // Close the previous day with its final count and start the new one.
                val closed = pruned(state.days + (current to todaySteps(state)), date)
                // Steps between the old day's last reading and this one count toward neither day.
                State(date, counter, counter, closed)
            }
        }
    }

    /** One day of the history window. */
    data class Day(val date: String, val steps: Int)

    /** Today's count and the history window, oldest first. */
    data class Snapshot(val today: Int, val days: List<Day>)

    /**
     * The step snapshot for [today]. If [State.date] is still an earlier day, that day's final
     * count is archived and today starts at 0 until the first reading. Only the last 30 days up to
     * [today] are listed; days inside that window that were never walked are present with 0.
     */
    fun snapshot(state: State, today: String): Snapshot {
        /**
         * This is a copy, so archiving into it leaves the passed state's map unchanged.
         */
        val days = HashMap(state.days)
        val todayCount = when (val current = state.date) {
            null -> 0
            today -> todaySteps(state)
            else -> {
                // Normally ≤ yesterday: archive its finished total, start today fresh.
                if (current < today) days[current] = todaySteps(state)
                // A state date later than today is neither archived nor shown, and today reads 0.
                0
            }
        }
        val window = (29 downTo 0).map { back ->
            val date = LocalDate.parse(today).minusDays(back.toLong()).toString()
            Day(date, if (date == today) todayCount else (days[date] ?: 0))
        }
        return Snapshot(todayCount, window)
    }

    /**
     * Drops days more than [KEEP_DAYS] - 1 before [today] — the window [snapshot] can still display.
     */
    private fun pruned(days: Map<String, Int>, today: String): Map<String, Int> {
        // With KEEP_DAYS at 30 the cutoff is 29 days back, so today and the 29 days before it are
        // kept.
        val oldest = LocalDate.parse(today).minusDays(KEEP_DAYS - 1L).toString()
        return days.filterKeys { it >= oldest }
    }
}
