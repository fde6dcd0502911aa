package app.deft.bridge.modules

// Await an engine's readiness.
internal suspend fun awaitReady(current: Engine): Boolean = current.ready.await()
