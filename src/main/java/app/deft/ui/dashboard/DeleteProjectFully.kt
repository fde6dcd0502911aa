/*
 * Removes a project on the IO dispatcher: closes its agent workspace, deletes it from MyAppsStore,
 * uninstalls any given row, then refreshes the listed projects.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState

import app.deft.agent.AgentSession
import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProjectFully(
    row: WebAppEntity?,
    repo: AppRepository,
    myApps: MyAppsStore,
    slug: String,
    disk: MutableState<List<ProjectInfo>>,
) {
    withContext(Dispatchers.IO) {
        // Failures in these two calls are ignored, so the later steps still run.
        runCatching { AgentSession.closeWorkspace(slug) }
        runCatching { myApps.deleteProject(slug) }
        // If uninstall throws, the list refresh below is skipped.
        row?.let { repo.uninstall(it.id) }
        disk.value = myApps.listProjects()
    }
}
