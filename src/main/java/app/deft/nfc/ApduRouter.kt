package app.deft.nfc

import android.util.Base64
import app.deft.bridge.BridgeService
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Routes one e-reader's APDUs to the terminal web app and back. The live emit
 * goes to whoever holds [holderId], and only while `BridgeService.isLive`
 * reports that holder as live.
 *
 * The APDU rides the live bridge as a base64 payload and resolves with
 * whatever response the web app posts back correlated by request id.
 * Anything short of a clean 1.5 s live round-trip returns null.
 */
class ApduRouter(
    private val commandEvent: String,
    private val deactivatedEvent: String,
    private val holderId: suspend () -> String?,
) {
    private val pending = HcePending()

    suspend fun route(apdu: ByteArray): ByteArray? {
        // Each missing precondition returns null before a pending slot is opened, so these early
        // exits leave nothing to close.
        val id = holderId() ?: return null
        val bridge = BridgeService.instanceOrNull() ?: return null
        if (!bridge.isLive(id)) return null
        // The slot opens before the emit so a response posted back quickly still finds its request
        // id.
        val (requestId, deferred) = pending.open(id)
        return try {
            val payload = buildJsonObject {
                put("requestId", requestId)
                put("base64", Base64.encodeToString(apdu, Base64.NO_WRAP))
            }.toString()
            val emitted = bridge.emitLive(id, commandEvent, payload)
            // A failed emit returns null without waiting. Otherwise the wait is capped at 1500 ms,
            // and a timeout also yields null.
            if (!emitted) null else withTimeoutOrNull(1500L) { deferred.await() }
        } finally {
            // Runs on success, timeout, failed emit and cancellation, so a slot never outlives its
            // tap.
            pending.close(requestId)
        }
    }

    /** Field end. Notifies the current holder, if any; an undelivered event
     *  is non-fatal. */
    suspend fun deactivated(linkLoss: Boolean) {
        val id = holderId() ?: return
        val payload = buildJsonObject {
            put("reason", HceRouting.deactivationReason(linkLoss))
        }.toString()
        BridgeService.instanceOrNull()?.emitLive(id, deactivatedEvent, payload)
    }

    /** Deliver a web app's response into its pending tap. */
    fun respond(webAppId: String, requestId: String, response: ByteArray): Boolean =
        pending.respond(webAppId, requestId, response)
}
