/*
 * Removes an installed app by id through the repository's uninstall call.
 */
package app.deft.ui.dashboard

import app.deft.data.AppRepository

internal suspend fun removeInstalledApp(repo: AppRepository, id: String) {
    repo.uninstall(id)
}
