/*
 * Lets one suspending block run at a time; a concurrent caller gets null at once instead of
 * waiting.
 */
package app.deft.bridge

import java.util.concurrent.atomic.AtomicReference

class RequestSlot {
    private val owner = AtomicReference<Any?>(null)

    val busy: Boolean get() = owner.get() != null

    suspend fun <T> tryRun(block: suspend () -> T): T? {
        val token = Any()
        if (!owner.compareAndSet(null, token)) return null
        try {
            return block()
        } finally {
            owner.compareAndSet(token, null)
        }
    }
}
