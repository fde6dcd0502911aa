package app.deft.telephony

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.Connection
import android.telephony.TelephonyManager
import android.util.Log
import app.deft.DeftApp
import app.deft.background.BackgroundWake
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The system telephony [CallScreeningService]. Incoming calls are handed to the
 * holder of the exclusive `calls.screening` capability for a decision.
 *
 * A detectably emergency call is always allowed, before the holder is asked;
 * calls that are not incoming are allowed as well. The matching
 * `calls.screening` audit entry is written after the response has been sent.
 *
 * The holder's decision arrives through [registry]; if no holder is reachable
 * or nothing arrives within the remaining budget, the call is allowed.
 */
class DeftCallScreeningService : CallScreeningService() {
    // Each screened call runs its holder round here; the response is still sent
    // exactly once via the per-call AtomicBoolean `responded`.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onScreenCall(details: Call.Details) {
        val startedAt = SystemClock.elapsedRealtime()
        val responded = AtomicBoolean(false)

        // Non-incoming calls are allowed at once, and no audit entry is written for them.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            answer(responded, details, ScreeningSpec.Decision.ALLOW)
            return
        }
        // A missing or unreadable handle becomes null, so the holder gets no number and only the
        // network flag can mark the call as an emergency.
        val handle = runCatching { details.handle?.schemeSpecificPart }.getOrNull()
        val verified = runCatching {
            details.callerNumberVerificationStatus == Connection.VERIFICATION_STATUS_PASSED
        }.getOrDefault(false)

        // The emergency check comes before any holder lookup, so the response is never held up by
        // the holder round.
        if (ScreeningSpec.isEmergency(platformEmergency(details, handle), handle)) {
            answer(responded, details, ScreeningSpec.Decision.ALLOW)
            scope.launch {
                auditForHolder(ScreeningSpec.Decision.ALLOW, "emergency", startedAt, verified)
            }
            return
        }

        scope.launch {
            var decision = ScreeningSpec.Decision.ALLOW
            var reason = "timeout"
            var holder: String? = null
            try {
                // The holder round is bounded by what is left of the response budget.
                val remainingMs = ScreeningSpec.remainingMs(startedAt, SystemClock.elapsedRealtime())
                // On timeout this yields null, leaving ALLOW with reason "timeout". The holder may
                // already have been reported, so the audit entry is still written.
                val routed = withTimeoutOrNull(remainingMs) {
                    route(handle, verified) { holder = it }
                }
                if (routed != null) {
                    decision = routed.first
                    reason = routed.second
                }
            } catch (t: Throwable) {
                Log.w(TAG, "screening failed", t)
                reason = "error"
            } finally {
                // The response is sent from finally, so it goes out on success, timeout or error
                // alike.
                answer(responded, details, decision)
            }
            // Audit after the response is sent.
            holder?.let { audit(it, decision, reason, startedAt, verified) }
        }
    }

    /** The one-shot response (sent once even when several branches race). */
    private fun answer(responded: AtomicBoolean, details: Call.Details, decision: ScreeningSpec.Decision) {
        // Only the first caller wins; later calls return without sending a second response.
        if (!responded.compareAndSet(false, true)) return
        try {
            respondToCall(details, build(decision))
        } catch (t: Throwable) {
            Log.w(TAG, "response not sent", t)
        }
    }

    /**
     * Allow by default, or run the holder round. [onHolder] reports the holder
     * as soon as it is known so the audit entry can still be written after a
     * timeout. Returns the decision plus the audit reason.
     */
    internal suspend fun route(
        handle: String?,
        verified: Boolean,
        onHolder: (String) -> Unit,
    ): Pair<ScreeningSpec.Decision, String> {
        val allowNow = ScreeningSpec.Decision.ALLOW to "not_delivered"
        val repo = DeftApp.instance.repository
        val holder = repo.specialHolder(GROUP) ?: return allowNow
        // A holder without the grant gets no audit entry, because onHolder is never reached.
        if (!repo.grantLevel(holder, CAP).isGranted) return allowNow
        // The holder is reported before the slow part, so a timeout below still knows whom to
        // audit.
        onHolder(holder)

        val show = ScreeningSpec.showNumber(
            repo.grantLevel(holder, Capability.CALLLOG_READ).isGranted,
            repo.grantLevel(holder, Capability.CONTACTS_READ).isGranted,
        )
        val (callId, pending) = registry.open(holder, SystemClock.elapsedRealtime())
        return try {
            val payload = ScreeningSpec.payload(callId, ScreeningSpec.visibleNumber(handle, show), verified)
            val live = BridgeService.instanceOrNull()?.emitLive(holder, "calls.screening", payload) ?: false
            // Because of short-circuiting, a background wake is tried only when the live emit
            // failed, and only if wake targets exist.
            val woken = !live &&
                BackgroundWake.targets(repo, "screening", holder).isNotEmpty() &&
                BridgeService.backgroundTrigger(this, holder, "screening", payload)
            if (!live && !woken) {
                // Nobody reachable to ask: allow by default.
                allowNow
            } else {
                // Suspends until the holder answers; the caller's timeout cancels this wait.
                pending.await() to "answered"
            }
        } finally {
            // The request is closed even when the wait is cancelled, so the registry keeps no
            // stale entries.
            registry.close(callId)
        }
    }

    /** Network emergency flag, then the platform's emergency-number check on the handle. */
    private fun platformEmergency(details: Call.Details, handle: String?): Boolean {
        val flagged = runCatching {
            details.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)
        }.getOrDefault(false)
        if (flagged) return true
        // A blank handle skips the number check and counts as not an emergency.
        if (handle.isNullOrBlank()) return false
        return runCatching {
            getSystemService(TelephonyManager::class.java)?.isEmergencyNumber(handle) == true
        }.getOrDefault(false)
    }

    private fun build(decision: ScreeningSpec.Decision): CallScreeningService.CallResponse {
        val r = ScreeningSpec.response(decision)
        return CallScreeningService.CallResponse.Builder()
            .setDisallowCall(r.disallowCall)
            .setRejectCall(r.rejectCall)
            .setSilenceCall(r.silenceCall)
            .setSkipCallLog(r.skipCallLog)
            .setSkipNotification(r.skipNotification)
            .build()
    }

    private suspend fun auditForHolder(
        decision: ScreeningSpec.Decision, reason: String, startedAt: Long, verified: Boolean,
    ) {
        // If there is no holder, the emergency allow is not audited at all.
        val holder = runCatching { DeftApp.instance.repository.specialHolder(GROUP) }.getOrNull() ?: return
        audit(holder, decision, reason, startedAt, verified)
    }

    internal suspend fun audit(
        holder: String, decision: ScreeningSpec.Decision, reason: String, startedAt: Long, verified: Boolean,
    ) {
        val outcome = ScreeningSpec.auditOutcome(decision, reason)
        val now = SystemClock.elapsedRealtime()
        // A failed audit write is dropped; it never affects the call.
        runCatching {
            DeftApp.instance.repository.log(
                holder,
                "screening",
                CAP.id,
                "calls.screening",
                outcome,
                ScreeningSpec.auditMetadata(reason, now - startedAt, verified),
            )
        }
    }

    companion object {
        private const val TAG = "DeftCallScreening"

        val CAP: Capability = Capability.CALLS_SCREEN
        /**
         * Throws when the class is first used if the capability has no exclusive group.
         */
        val GROUP: String = Capability.CALLS_SCREEN.exclusiveGroup!!

        /**
         * The one process-wide registry of open screening requests; call ids
         * are random UUIDs without dashes.
         */
        val registry: ScreeningRegistry = ScreeningRegistry {
            // For example, a 36-character UUID becomes a 32-character hex id.
            UUID.randomUUID().toString().replace("-", "")
        }

        /** The component name of this service. */
        fun component(context: Context): ComponentName =
            ComponentName(context, DeftCallScreeningService::class.java)
    }
}
