/*
 * Suspends until the deferred media pick is completed, then returns its result.
 */
package app.deft.bridge.modules

import app.deft.bridge.MediaPickResult
import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitMediaPick(
  deferred: CompletableDeferred<MediaPickResult>,
): MediaPickResult = deferred.await()
