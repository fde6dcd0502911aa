/*
 * A click handler rolls back the project's package by slug inside activity.work and reports the
 * slug.
 */
package app.deft.ui.dashboard

import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

internal class RollbackAction(
    private val activity: DashboardActivity,
    private val store: MyAppsStore,
    private val proj: ProjectInfo,
) : () -> Unit {
    override fun invoke() {
        activity.work {
            store.rollbackPackage(proj.slug)
            "Rolled back ${proj.slug}"
        }
    }
}
