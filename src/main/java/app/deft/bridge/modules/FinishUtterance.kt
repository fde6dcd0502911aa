package app.deft.bridge.modules

import app.deft.bridge.BridgeService

// Deliver a finished utterance's event to the app that queued it.
internal suspend fun finishUtterance(done: Utterance, event: String, payload: String) {
    // With no running service the event is dropped rather than kept.
    BridgeService.instanceOrNull()?.emit(done.webAppId, event, payload)
}
