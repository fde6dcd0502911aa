package app.deft.nfc

import kotlinx.coroutines.CompletableDeferred
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Pending HCE exchanges, keyed by request id. Each entry is tagged with the
 * `webAppId` that opened it: only that app may complete the exchange, so one
 * app can't answer another's pending request. Entries stay until [close].
 */
class HcePending {

    private class Entry(
        val webAppId: String,
        val deferred: CompletableDeferred<ByteArray>,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Open an exchange; returns its request id and the deferred to await. */
    fun open(webAppId: String): Pair<String, CompletableDeferred<ByteArray>> {
        /**
         * A random UUID per exchange makes a clash with an id that is still open practically
         * impossible.
         */
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<ByteArray>()
        entries[requestId] = Entry(webAppId, deferred)
        return requestId to deferred
    }

    /** Drop a pending entry. */
    fun close(requestId: String) {
        entries.remove(requestId)
    }

    /**
     * Complete the exchange [requestId] with [response], if [webAppId] opened
     * it. Returns `false` when no such exchange exists for that app, or it
     * was already completed.
     */
    fun respond(webAppId: String, requestId: String, response: ByteArray): Boolean {
        // An id opened by another webAppId returns false exactly like an unknown id, so the caller
        // can't tell the two apart.
        val e = entries[requestId]?.takeIf { it.webAppId == webAppId } ?: return false
        // complete() returns false once the deferred is already done; the entry isn't removed
        // here, so later responds also get false until close drops it.
        return e.deferred.complete(response)
    }

    /** Open-entry count (diagnostics). */
    val size: Int
        get() = entries.size
}
