package app.deft.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Coordinates in-flight picker / save-document / intent / auth requests with the results that
 * resolve them, keyed by request id.
 */
object BridgePicks {
    /**
     * Concurrent maps, and remove hands each entry to one caller only, so a deferred is completed
     * at most once even when results race.
     */
    private val treePending = ConcurrentHashMap<String, CompletableDeferred<String?>>()
    private val mediaPending = ConcurrentHashMap<String, CompletableDeferred<MediaPickResult?>>()
    private val savePending = ConcurrentHashMap<String, CompletableDeferred<String?>>()
    private val intentPending = ConcurrentHashMap<String, CompletableDeferred<IntentReply>>()
    private val authPending = ConcurrentHashMap<String, CompletableDeferred<String?>>()

    /** Max wait for one bridge call's result before it times out. */
    const val RESULT_TIMEOUT_MS = 10 * 60 * 1000L

    /**
     * Registering an id that is already pending replaces the earlier deferred, which can then
     * never complete here.
     */
    fun registerIntent(id: String): CompletableDeferred<IntentReply> =
        CompletableDeferred<IntentReply>().also { intentPending[id] = it }

    fun completeIntent(id: String, reply: IntentReply) { intentPending.remove(id)?.complete(reply) }

    fun registerAuth(nonce: String): CompletableDeferred<String?> =
        CompletableDeferred<String?>().also { authPending[nonce] = it }

    fun completeAuth(nonce: String, url: String?) { authPending.remove(nonce)?.complete(url) }

    fun registerSave(id: String): CompletableDeferred<String?> =
        CompletableDeferred<String?>().also { savePending[id] = it }

    fun completeSave(id: String, uri: String?) { savePending.remove(id)?.complete(uri) }

    fun registerTree(id: String): CompletableDeferred<String?> =
        CompletableDeferred<String?>().also { treePending[id] = it }

    /** Completes the pending tree pick. */
    fun completeTree(id: String, uri: String?) {
        treePending.remove(id)?.complete(uri)
    }

    fun registerMedia(id: String): CompletableDeferred<MediaPickResult?> =
        CompletableDeferred<MediaPickResult?>().also { mediaPending[id] = it }

    /** Completes the pending media pick. */
    fun completeMedia(id: String, uri: String?, mime: String?) {
        // A cancelled pick still completes with a non-null result whose uri is null.
        mediaPending.remove(id)?.complete(MediaPickResult(uri, mime))
    }

    /** Drops any pending tree, media, save and intent entries for [id]. */
    fun forget(id: String) {
        treePending.remove(id)
        mediaPending.remove(id)
        savePending.remove(id)
        intentPending.remove(id)
    }
}
