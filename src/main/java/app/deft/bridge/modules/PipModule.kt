/*
 * Answers the pip bridge calls against the on-screen surface that the request belongs to. The
 * surface lookup, the Preview refusal and the aspect parse all run before the method name is
 * checked, so an unknown method with a bad aspect gets invalid_args rather than unsupported.
 */
package app.deft.bridge.modules

import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.PipAspect
import app.deft.bridge.jsonArg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `pip.*` — picture-in-picture for an app's surface: enter it now (`pip.enter`), or arm it to
 * enter automatically (`pip.setAuto`). Where PiP is unavailable the call answers `unsupported`
 * rather than throwing.
 */
internal class PipModule : BridgeModule {
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        val surface = HostSurfaces.forRequest(request)
            ?: return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)"
            )
        if (surface.isPreview) {
            return BridgeOutcome.Err(
                "unsupported",
                "Not available in the agent's Preview: open the app to use this"
            )
        }
        // A null from PipAspect.parse becomes invalid_args, whether the aspect argument was
        // missing or malformed.
        val ratio = PipAspect.parse(jsonArg(request.args, "aspect"))
            ?: return BridgeOutcome.Err("invalid_args", "aspect must look like 16:9")
        // The surface's picture-in-picture calls run on the main dispatcher.
        return withContext(Dispatchers.Main) {
            // For pip.setAuto, only the exact string "true" in the "on" argument passes true; any
            // other value, or none, passes false.
            when (request.method) {
                "pip.enter" ->
                    if (surface.enterPip(ratio)) BridgeOutcome.Ok()
                    else BridgeOutcome.Err("unsupported", "Picture-in-picture is not available")
                "pip.setAuto" ->
                    if (surface.setAutoPip(jsonArg(request.args, "on") == "true", ratio)) BridgeOutcome.Ok()
                    else BridgeOutcome.Err("unsupported", "Picture-in-picture is not available")
                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }
    }
}
