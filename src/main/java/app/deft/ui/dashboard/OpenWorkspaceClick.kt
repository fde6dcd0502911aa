/*
 * Click handler that opens one project by starting WorkspaceLaunchActivity with an intent built
 * from the project's slug.
 */
package app.deft.ui.dashboard

import app.deft.ui.workspace.WorkspaceLaunchActivity
import app.deft.workspace.ProjectInfo

internal class OpenWorkspaceClick(
  private val activity: DashboardActivity,
  private val proj: ProjectInfo,
) : () -> Unit {
  override fun invoke() {
            activity.startActivity(WorkspaceLaunchActivity.intent(activity, proj.slug))
          }
}
