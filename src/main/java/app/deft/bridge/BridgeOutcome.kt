package app.deft.bridge

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Outcome of dispatching one bridge call. */
sealed class BridgeOutcome {
    /** Success. [value] is the method-specific result JSON; [metadata] is optional extra data. */
    data class Ok(val value: JsonElement = JsonNull, val metadata: String? = null) : BridgeOutcome()
    /** Failure. [code] is the result code; [message] describes the failure. */
    data class Err(val code: String, val message: String) : BridgeOutcome()
}
