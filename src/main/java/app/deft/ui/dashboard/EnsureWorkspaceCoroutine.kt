/*
 * A suspending action that ensures the workspace app for dest exists, then writes the current
 * project list into Compose state.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState
import app.deft.data.AppRepository
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

internal class EnsureWorkspaceCoroutine(
    private val repo: AppRepository,
    private val dest: String,
    private val myApps: MyAppsStore,
    private val disk: MutableState<List<ProjectInfo>>,
) {
    suspend operator fun invoke() {
        // This call is awaited first, so if it throws, the disk state below is never updated.
        repo.ensureWorkspaceApp(dest)
        // Refresh the on-disk project list once the workspace app exists.
        disk.value = myApps.listProjects()
    }
}
