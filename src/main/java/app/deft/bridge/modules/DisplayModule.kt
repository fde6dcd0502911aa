package app.deft.bridge.modules

import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.jsonArg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `display.*`: the [app.deft.bridge.HostSurface] controls (orientation, overlays, the secure
 * flag, printing and keeping the screen on). A request only works while its app is on screen;
 * in the agent's Preview only some of the calls are available.
 */
class DisplayModule : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // A null surface means the app is not on screen, and no call is attempted.
        val surface = HostSurfaces.forRequest(request)
            ?: return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )

        // This is checked before any switch to the main thread. Every method outside
        // worksInPreview is refused here, including unknown ones.
        if (surface.isPreview && !worksInPreview(request.method)) {
            return BridgeOutcome.Err(
                "unsupported",
                "Not available in the agent's Preview: open the app to use this",
            )
        }
        // The window and its views must be changed on the main thread.
        return withContext(Dispatchers.Main) {
            when (request.method) {
                "display.secure" -> {
                    // Only the string "true" turns it on. A missing or any other value turns it
                    // off.
                    surface.setSecure(jsonArg(request.args, "on") == "true")
                    BridgeOutcome.Ok()
                }
                "display.print" ->
                    if (surface.print(jsonArg(request.args, "title"))) BridgeOutcome.Ok()
                    else BridgeOutcome.Err("unsupported", "Printing is not available")
                "display.keepScreenOn" -> {
                    surface.keepScreenOn(jsonArg(request.args, "on") == "true")
                    BridgeOutcome.Ok()
                }
                "display.hideOverlays" ->
                    if (surface.hideOverlays(jsonArg(request.args, "on") == "true")) BridgeOutcome.Ok()
                    else BridgeOutcome.Err("unsupported", "Hiding overlays needs Android 12 or newer")
                // A value outside the accepted set is the caller's error.
                "display.setOrientation" -> {
                    // A missing orientation becomes an empty string, and setOrientation judges it
                    // like any other value.
                    val raw = jsonArg(request.args, "orientation").orEmpty()
                    if (surface.setOrientation(raw)) BridgeOutcome.Ok()
                    else BridgeOutcome.Err(
                        "invalid_args",
                        "orientation must be any, natural, portrait, landscape, " +
                            "portrait-primary, portrait-secondary, landscape-primary or " +
                            "landscape-secondary",
                    )
                }
                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }
    }

    companion object {
        /** The calls that are available in the agent's Preview. */
        internal fun worksInPreview(method: String): Boolean =
            method == "display.keepScreenOn" || method == "display.print"
    }
}
