package app.deft.telephony

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred

/**
 * Open call-screening questions, keyed by id, so a reply only answers the question its
 * web app was asked, and only once.
 */
class ScreeningRegistry(private val newId: () -> String) {

    private class Pending(
        val webAppId: String,
        val sentAt: Long,
        val answer: CompletableDeferred<ScreeningSpec.Decision>,
    )

    private val pending = ConcurrentHashMap<String, Pending>()

    /** Registers a question and the id the page replies by. */
    fun open(webAppId: String, now: Long): Pair<String, CompletableDeferred<ScreeningSpec.Decision>> {
        var id = newId()
        /**
         * A new id is drawn until it is free, so opening a question never overwrites an open one.
         */
        while (pending.containsKey(id)) id = newId()
        val answer = CompletableDeferred<ScreeningSpec.Decision>()
        pending[id] = Pending(webAppId, now, answer)
        return id to answer
    }

    enum class Reply { APPLIED, UNKNOWN, LATE }

    /** Applies [decision] to [callId]'s question if it comes from the web app that was asked, in time. */
    fun respond(
        webAppId: String,
        callId: String,
        decision: ScreeningSpec.Decision,
        now: Long,
    ): Reply {
        // Ids that were never opened or are already closed get UNKNOWN.
        val p = pending[callId] ?: return Reply.UNKNOWN
        // A reply from another web app doesn't answer this call.
        if (p.webAppId != webAppId) return Reply.UNKNOWN
        // A late reply is not applied.
        if (ScreeningSpec.isLate(p.sentAt, now)) return Reply.LATE
        // complete() returns false once the answer is set or cancelled, so a second reply gets
        // UNKNOWN. The entry stays until close().
        return if (p.answer.complete(decision)) Reply.APPLIED else Reply.UNKNOWN
    }

    /** Forgets a call and cancels whoever was waiting on its answer. */
    fun close(callId: String) {
        // Waiters get a cancellation. Closing an unknown id does nothing.
        pending.remove(callId)?.answer?.cancel()
    }

    fun size(): Int = pending.size
}
