/*
 * Wraps the launch action as a function object, so anything expecting a (Launchable) -> Unit opens
 * items through [open].
 */
package app.deft.ui.home

import app.deft.data.AppRepository
import kotlinx.coroutines.CoroutineScope

/** `(Launchable) -> Unit` that delegates to the [open] helper. */
internal class HomeLaunchRef(
    private val activity: HomeActivity,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
) : (Launchable) -> Unit {
    override fun invoke(launchable: Launchable) {
        open(activity, scope, repo, launchable)
    }
}
