/*
 * A no-argument callback that clears the captured app's files tree URI through the repository.
 */
package app.deft.ui.dashboard

import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ClearTreeUriLauncher(
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val app: WebAppEntity,
) : () -> Unit {
    override fun invoke() {
        // Launching in scope lets invoke return at once, before the clear finishes.
        scope.launch { repo.clearFilesTreeUri(app.id) }
    }
}
