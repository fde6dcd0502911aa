/*
 * Click handler that stores this project in a shared Compose state, so whatever observes that
 * state can act on it.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState
import app.deft.workspace.ProjectInfo

/** Marks the project as pending deletion. */
internal class DeleteProjectClick(
  private val proj: ProjectInfo,
  private val deleteProject: MutableState<ProjectInfo?>,
) : () -> Unit {
  override fun invoke() {
              deleteProject.value = proj
            }
}
