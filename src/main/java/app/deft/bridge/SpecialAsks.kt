package app.deft.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Tracks native sheets that are waiting for the user and resolves them when the
 * system reports that the sheet has closed.
 */
object SpecialAsks {
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /**
     * Reopening a token replaces the earlier deferred, which then never completes.
     */
    internal fun open(token: String): CompletableDeferred<Unit> =
        CompletableDeferred<Unit>().also { waiting[token] = it }

    fun closed(token: String) {
        // Removing first makes a repeated or unknown close a no-op.
        waiting.remove(token)?.complete(Unit)
    }

    internal fun forget(token: String) {
        waiting.remove(token)?.cancel()
    }
}
