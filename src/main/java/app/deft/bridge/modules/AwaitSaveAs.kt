/*
 * Returns the deferred string once completed; an exceptional completion is rethrown instead.
 */
package app.deft.bridge.modules

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitSaveAs(deferred: CompletableDeferred<String>): String = deferred.await()
