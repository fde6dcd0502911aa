package app.deft.bridge

import android.content.Context
import app.deft.DeftApp

// Guards the bridge calls that can return many rows at once. A page larger than
// CONFIRM_ABOVE, or a run of pages that adds up to more than that within
// WINDOW_MS, needs the user's confirmation. A process-wide singleton so the
// rolling window outlives individual calls.
object BulkRows {
    /** A page larger than this, or more rows than this within [WINDOW_MS], needs confirmation. */
    const val CONFIRM_ABOVE = 500

    /** Page size used when a call gives no `limit`; small so it needs no prompt. */
    const val DEFAULT_LIMIT = 50

    /** Hard ceiling on any page. */
    const val MAX_LIMIT = 50_000

    const val MAX_MERGED_WINDOW = 10_000

    /** Highest offset a paged read accepts. */
    const val MAX_OFFSET = 50_000

    /** Rolling window, and the memory of a deliberate high-volume grant. */
    const val WINDOW_MS = 10 * 60_000L

    /**
     * One window serves all apps and calls. Its entries are split by the "webAppId|title" key that
     * gate and record build.
     */
    val recent = ReadWindow()

    /** Page size: the requested [raw] clamped to [1, MAX_LIMIT]; [fallback] when absent. */
    fun limit(raw: Int?, fallback: Int = DEFAULT_LIMIT): Int =
        (raw ?: fallback).coerceIn(1, MAX_LIMIT)

    /** Row offset, clamped into a sane range. */
    fun offset(raw: Int?): Int = (raw ?: 0).coerceIn(0, MAX_OFFSET)

    /** True when a single page of this size needs an explicit confirmation. */
    fun needsConfirm(limit: Int): Boolean = limit > CONFIRM_ABOVE

    /** The `{rows}` metadata body for a read. */
    fun metadata(rows: Int): String = """{"rows":$rows}"""

    /**
     * Shows a "Read …" confirm for [webAppId] and returns whether the user chose
     * [ConfirmChoice.ALLOW]. Returns false when the app is not installed.
     * - `suspend`: awaits the user's answer.
     * - `paged`: words the prompt for several pages adding up past [CONFIRM_ABOVE]
     *   rather than for one large page.
     */
    suspend fun confirm(context: Context, webAppId: String, title: String, limit: Int, noun: String, paged: Boolean = false): Boolean {
        val app = DeftApp.instance.repository.getApp(webAppId) ?: return false
        val body = if (paged) "Read more than ${CONFIRM_ABOVE} $noun within a few minutes" else "Read up to $limit $noun at once"
        return GrantPrompt.ask(context, app, title, body) == ConfirmChoice.ALLOW
    }

    /**
     * Gates one bulk call. Returns `null` to proceed, or the [BridgeOutcome.Err]
     * to fail with. When confirmation is needed, a foreground call shows a confirm
     * (a refusal fails as `cancelled`) and a background call fails as `needs_foreground`.
     * Records no rows — the caller records the rows it actually returned.
     */
    suspend fun gate(context: Context, request: BridgeRequest, title: String, limit: Int, noun: String): BridgeOutcome.Err? {
        // The key is per app and per call title, so rows read through one call never count toward
        // another call's total.
        val key = "${request.webAppId}|$title"
        val now = System.currentTimeMillis()
        if (!recent.needsConfirm(key, limit, now)) return null
        // A background call can't raise a prompt; refuse politely and name the remedy.
        if (request.background) {
            return BridgeOutcome.Err("needs_foreground", "Open the app to read more than ${CONFIRM_ABOVE} $noun")
        }
        // A page at or under CONFIRM_ABOVE only gets here because the running total tripped the
        // gate, so the prompt is worded for several pages.
        if (!confirm(context, request.webAppId, title, limit, noun, paged = !needsConfirm(limit))) {
            return BridgeOutcome.Err("cancelled", "User denied this action")
        }
        // The grant lets further small pages through without counting rows for WINDOW_MS. A single
        // page above CONFIRM_ABOVE still prompts.
        recent.confirmed(key, now)
        return null
    }

    /** Records [rows] returned rows against the rolling window after a successful bulk read. */
    fun record(webAppId: String, title: String, rows: Int) {
        recent.record("$webAppId|$title", rows, System.currentTimeMillis())
    }

    class ReadWindow(private val windowMs: Long = WINDOW_MS) {
        private val reads = HashMap<String, ArrayDeque<Pair<Long, Int>>>()
        private val confirmedAt = HashMap<String, Long>()

        @Synchronized
        fun needsConfirm(key: String, limit: Int, now: Long): Boolean {
            // A large page always prompts, even right after a grant.
            if (BulkRows.needsConfirm(limit)) return true
            val since = now - windowMs
            // Long.MIN_VALUE stands in when no grant was made, so this never passes. A grant made
            // at t holds while now - windowMs < t.
            if ((confirmedAt[key] ?: Long.MIN_VALUE) > since) return false
            // Example: with 450 rows recorded in the window, a limit of 50 gives 500 and proceeds,
            // while a limit of 51 gives 501 and prompts.
            return rowsSince(key, since) + limit > CONFIRM_ABOVE
        }

        @Synchronized
        fun confirmed(key: String, now: Long) {
            confirmedAt[key] = now
        }

        @Synchronized
        fun record(key: String, rows: Int, now: Long) {
            // Empty or negative results add nothing to the window.
            if (rows <= 0) return
            reads.getOrPut(key) { ArrayDeque() }.addLast(now to rows)
        }

        /**
         * Only called while the ReadWindow lock is held. Reads are appended in time order, so
         * pruning from the front drops every expired one. A drained key is removed.
         */
        private fun rowsSince(key: String, since: Long): Int {
            val rows = reads[key] ?: return 0
            while (rows.isNotEmpty() && rows.first().first <= since) rows.removeFirst()
            if (rows.isEmpty()) reads.remove(key)
            return rows.sumOf { it.second }
        }
    }
}
