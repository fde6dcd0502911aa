/*
 * Renders DashboardContent inside AppDeftTheme, forwarding the repository, activity, app store and
 * starting tab given at construction.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.Composable

import app.deft.data.AppRepository
import app.deft.ui.theme.AppDeftTheme
import app.deft.workspace.MyAppsStore

/** Hosts [DashboardContent] inside the app theme. */
class DashboardContentHost(
    private val repo: AppRepository,
    private val activity: DashboardActivity,
    private val myApps: MyAppsStore,
    private val initialTab: Int,
) {
@Composable
fun Content() {
        AppDeftTheme {
            // The value DashboardContent returns is itself invoked at once, within the theme's
            // scope.
            DashboardContent(
                repo = repo,
                activity = activity,
                myApps = myApps,
                initialTab = initialTab,
            )()
        }
    }
}
