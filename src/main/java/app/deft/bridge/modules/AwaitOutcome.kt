package app.deft.bridge.modules

import app.deft.bridge.BridgeOutcome

// Await the outcome the recognition listener completes.
internal suspend fun awaitOutcome(entry: Listening): BridgeOutcome = entry.result.await()
