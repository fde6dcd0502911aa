/*
 * Keeps up to max distinct findings in arrival order, evicting the oldest when full; one lock
 * guards the queue, the fingerprint set and the overflow flag together.
 */
package app.deft.webview

import kotlin.collections.ArrayDeque

/** Bounded, deduped ring of [WebViewFinding]s for one inspect call. Thread-safe. */
class WebViewFindingRing(private val max: Int = WebViewFindings.MAX) {
    private val lock = Any()
    private val items = ArrayDeque<WebViewFinding>(max)
    private val seen = HashSet<Long>(max)
    private var overflow: Boolean = false

    fun offer(finding: WebViewFinding) {
        val fp = finding.fingerprint()
        synchronized(lock) {
            // A duplicate returns before eviction, so a repeat never pushes out an older finding.
            if (!seen.add(fp)) return
            if (items.size >= max) {
                overflow = true
                val evicted = items.removeFirst()
                // Forgetting the evicted fingerprint lets that finding be recorded again later.
                seen.remove(evicted.fingerprint())
            }
            items.addLast(finding)
        }
    }

    /** Oldest-first snapshot plus whether the ring overflowed. */
    fun snapshot(): Pair<List<WebViewFinding>, Boolean> = synchronized(lock) {
        items.toList() to overflow
    }
}
