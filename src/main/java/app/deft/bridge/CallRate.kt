package app.deft.bridge

import java.util.concurrent.ConcurrentHashMap

/**
 * Sliding-window counter: admits at most [limit] calls per key within [windowMs].
 *
 * [tryAcquire] checks and admits in one synchronized step, so two racing
 * callers can never both clear the cap.
 */
class CallRate(private val limit: Int, private val windowMs: Long) {
    private val calls = ConcurrentHashMap<String, ArrayDeque<Long>>()

    fun tryAcquire(key: String, now: Long): Boolean {
        val q = calls.getOrPut(key) { ArrayDeque() }
        synchronized(q) {
            // A call exactly windowMs old no longer counts.
            while (q.isNotEmpty() && now - q.first() >= windowMs) q.removeFirst()
            // A refused call is not recorded, so retries don't extend the block.
            if (q.size >= limit) return false
            q.addLast(now)
            return true
        }
    }
}
