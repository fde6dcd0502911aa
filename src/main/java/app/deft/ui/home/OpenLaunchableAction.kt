/*
 * Adapts open into a (Launchable) -> Unit. The activity, scope and repository are fixed here, and
 * each launchable is supplied per call.
 */
package app.deft.ui.home

import app.deft.data.AppRepository
import kotlinx.coroutines.CoroutineScope

private class OpenLaunchableAction(
    private val activity: HomeActivity,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
) : (Launchable) -> Unit {
    override fun invoke(launchable: Launchable) {
        open(activity, scope, repo, launchable)
    }
}
