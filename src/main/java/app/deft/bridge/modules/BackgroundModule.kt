package app.deft.bridge.modules

import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.RunContext

/**
 * `background.done` lets a background run end itself. Only a background run may call it;
 * for any other caller the method is unsupported.
 */
class BackgroundModule(private val service: BridgeService) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "background.done" ->
            if (request.background && request.context == RunContext.RUN) {
                service.background.done(request.webAppId)
                BridgeOutcome.Ok()
            } else {
                BridgeOutcome.Err("unsupported", "Only a background run can call this")
            }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }
}
