/*
 * Click handler that flips the pinned flag of a project's workspace app row, doing the repository
 * calls on the IO dispatcher.
 */
package app.deft.ui.dashboard

import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import app.deft.workspace.ProjectInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PinClick(
  private val scope: CoroutineScope,
  private val repo: AppRepository,
  private val proj: ProjectInfo,
  private val row: WebAppEntity?,
) : () -> Unit {
  override fun invoke() {
            scope.launch {
              withContext(Dispatchers.IO) {
                // The row is ensured first, so there is one to pin even when row is null. Its id
                // comes from the returned row.
                val r = repo.ensureWorkspaceApp(proj.slug)
                // A null row, or a pinned value that is not true, counts as unpinned, so the click
                // pins. Only pinned == true unpins.
                repo.setPinned(r.id, !(row?.pinned == true))
              }
            }
          }
}
