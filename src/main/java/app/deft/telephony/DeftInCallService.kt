/*
 * Relays telecom call events to the bridge as JSON and keeps live calls in CallsState. onCallAdded
 * stores the call and attaches one shared callback, so every later state change sends
 * "telephony.state". A ringing incoming call first sends "telephony.incoming", then its current
 * state. onCallRemoved detaches the callback, drops the call and sends "telephony.ended" with an
 * empty object.
 */
package app.deft.telephony

import android.telecom.Call
import android.telecom.InCallService

import app.deft.bridge.BridgeService

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Feeds call events to the bridge, and keeps the live [Call] objects in [CallsState].
 */
class DeftInCallService : InCallService() {

    /**
     * One shared instance serves every call, so onCallRemoved can detach it by the same reference.
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = emitState(call)
    }

    override fun onCallAdded(call: Call) {
        CallsState.add(call)
        call.registerCallback(callback)
        val details = call.details
        if (details.callDirection == Call.Details.DIRECTION_INCOMING &&
            details.state == Call.STATE_RINGING
        ) {
            // A call with no handle yields an empty string.
            val handle = details.handle?.schemeSpecificPart.orEmpty()
            BridgeService.telephonyEvent(
                applicationContext,
                "telephony.incoming",
                buildJsonObject {
                    // A handle containing '*' or '#' is sent blank, e.g. "*67555" becomes "".
                    put("handle", handle.takeUnless { it.any { c -> c == '*' || c == '#' } }.orEmpty())
                    put("e164", handle.takeIf(TelephonyBridge::isSafeE164).orEmpty())
                }.toString(),
            )
        }
        // Sent after the incoming event.
        emitState(call)
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(callback)
        CallsState.remove(call)
        BridgeService.telephonyEvent(applicationContext, "telephony.ended", "{}")
    }

    private fun emitState(call: Call) {
        BridgeService.telephonyEvent(
            applicationContext,
            "telephony.state",
            buildJsonObject { put("state", stateName(call.state)) }.toString(),
        )
    }

    /**
     * Any unlisted state maps to "unknown".
     */
    private fun stateName(state: Int) = when (state) {
        Call.STATE_DIALING -> "dialing"
        Call.STATE_CONNECTING -> "connecting"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "holding"
        Call.STATE_DISCONNECTED -> "disconnected"
        Call.STATE_RINGING -> "ringing"
        Call.STATE_NEW -> "new"
        Call.STATE_DISCONNECTING -> "disconnecting"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "select_account"
        Call.STATE_PULLING_CALL -> "pulling"
        else -> "unknown"
    }
}
