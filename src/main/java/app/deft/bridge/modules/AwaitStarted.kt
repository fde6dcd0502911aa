package app.deft.bridge.modules

import kotlinx.coroutines.CompletableDeferred

/**
 * Waits for the discovery verdict: `""` once discovery is under way,
 * the failure detail otherwise.
 */
internal suspend fun awaitStarted(started: CompletableDeferred<String>): String =
    started.await()
