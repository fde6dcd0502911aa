package app.deft.bridge.modules

import android.os.SystemClock
import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.telephony.DeftCallScreeningService
import app.deft.telephony.ScreeningRegistry
import app.deft.telephony.ScreeningSpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The `calls.*` module: the web app's answer to a screened call.
 *
 * `calls.screenRespond` needs both a call id and a decision ([ScreeningSpec.parseRespond]) and
 * hands them to [ScreeningRegistry.respond].
 *
 * Only the web app that currently holds the call-screening grant may answer.
 */
class CallsModule : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome =
        when (request.method) {
            "calls.screenRespond" -> respond(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }

    private suspend fun respond(request: BridgeRequest): BridgeOutcome {
        // A null holder never equals the web app id, so with no holder every answer is refused.
        // The grant is re-read on each call, so an app that lost it cannot answer.
        val holder = DeftApp.instance.repository.specialHolder(DeftCallScreeningService.GROUP)
        if (holder != request.webAppId) {
            return BridgeOutcome.Err("not_granted", "calls.screen is revoked")
        }
        val spec = ScreeningSpec.parseRespond(request.args)
        val callId = spec.callId
        val decision = spec.decision
        // Both fields are required.
        if (callId == null || decision == null) {
            return BridgeOutcome.Err("invalid_args", spec.error ?: "invalid answer")
        }

        // elapsedRealtime is monotonic and keeps counting through sleep, unlike the wall clock.
        val reply = DeftCallScreeningService.registry.respond(
            request.webAppId,
            callId,
            decision,
            SystemClock.elapsedRealtime(),
        )

        // `applied` tells the caller whether the decision took effect.
        return BridgeOutcome.Ok(
            buildJsonObject { put("applied", reply == ScreeningRegistry.Reply.APPLIED) },
            buildJsonObject {
                // The result names the decision's action whether or not it was applied.
                put("action", decision.action.id)
                put("applied", reply == ScreeningRegistry.Reply.APPLIED)
                // Only a LATE reply adds this key; any other unapplied reply carries just applied
                // false.
                if (reply == ScreeningRegistry.Reply.LATE) put("late", true)
            }.toString(),
        )
    }
}
