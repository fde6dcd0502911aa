/*
 * Click handler that starts a zip export for one project, suggesting "<slug>.zip" (slug "demo"
 * gives "demo.zip").
 */
package app.deft.ui.dashboard

import app.deft.workspace.ProjectInfo

internal class ExportClick(
  private val activity: DashboardActivity,
  private val proj: ProjectInfo,
) : () -> Unit {
  override fun invoke() {
                      // The slug is stored on the activity before the launch, so it is already set
                      // when the launch happens.
                      activity.exportSlug = proj.slug
                      activity.exportZip.launch("${proj.slug}.zip")
                    }
}
