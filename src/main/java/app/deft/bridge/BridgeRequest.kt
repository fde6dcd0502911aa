package app.deft.bridge

import app.deft.catalog.Capability
import kotlinx.serialization.json.JsonObject

/**
 * A parsed bridge call.
 *
 * - [webAppId]: the id of the calling app.
 * - [origin]: the origin of the caller.
 * - [method]: the dotted bridge method.
 * - [args]: the method-specific argument object.
 * - [background]: whether the call was made in background mode.
 * - [runCapability]: the capability tied to the call; null otherwise.
 */
data class BridgeRequest(
    val webAppId: String,
    val origin: String,
    val method: String,
    val args: JsonObject,
    val background: Boolean = false,
    val runCapability: Capability? = null,
    /** Run vs Serve caller of the WebView this call came from. */
    val context: RunContext = RunContext.RUN,
)
