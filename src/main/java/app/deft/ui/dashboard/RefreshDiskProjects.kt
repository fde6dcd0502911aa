/*
 * Loads projects on the IO dispatcher and writes them to the shared disk state that
 * loadOverlayCards later reads.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reloads the on-disk project list while the second tab is selected. */
suspend fun refreshDiskProjects(
    tab: MutableIntState,
    myApps: MyAppsStore,
    disk: MutableState<List<ProjectInfo>>,
) {
    // On any other tab the call does nothing, and disk keeps its previous list.
    if (tab.intValue == 1) {
        val projects = withContext(Dispatchers.IO) { loadProjects(myApps) }
        disk.value = projects
    }
}
