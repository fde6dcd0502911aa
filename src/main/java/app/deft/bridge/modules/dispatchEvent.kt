package app.deft.bridge.modules

import app.deft.bridge.BridgeService

/** Emits the event with its payload to every target id, one after another. */
internal suspend fun BridgeService.dispatchEvent(targets: Set<String>, event: String, payload: String) {
    // Runs one emit at a time, in set order; an empty set emits nothing.
    for (id in targets) emit(id, event, payload)
}
