/*
 * Click handler for an overlay conflict. It reads the conflicting path from the card, runs
 * OverlayStore.keepMine inside activity.work, then bumps overlayTick.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableIntState
import app.deft.workspace.OverlayStore
import app.deft.workspace.ProjectInfo
import java.io.File

internal class KeepMineClick(
  private val card: OverlayCard?,
  private val activity: DashboardActivity,
  private val proj: ProjectInfo,
  private val overlayDir: File,
  private val overlayTick: MutableIntState,
) : () -> Unit {
  override fun invoke() {
              // Does nothing when there is no card or the card has no conflict path.
              val path = card?.conflict ?: return
              activity.work {
                OverlayStore.keepMine(proj.dir, overlayDir, path)
                // Bumping the counter gives readers of overlayTick a new value, so they can
                // refresh.
                overlayTick.intValue++
                "Kept $path"
              }
            }
}
