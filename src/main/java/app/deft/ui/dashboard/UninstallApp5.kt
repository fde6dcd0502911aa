/*
 * Uninstalls the app with the given id through the repository.
 */
package app.deft.ui.dashboard

import app.deft.data.AppRepository

internal suspend fun uninstallApp(repo: AppRepository, id: String) {
    repo.uninstall(id)
}
