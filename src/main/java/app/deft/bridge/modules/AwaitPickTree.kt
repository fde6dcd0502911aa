/*
 * Suspends until the deferred string is completed, then returns that string.
 */
package app.deft.bridge.modules

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitPickTree(deferred: CompletableDeferred<String>): String =
  deferred.await()
