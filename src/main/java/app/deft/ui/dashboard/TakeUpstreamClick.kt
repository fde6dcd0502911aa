/*
 * Click handler for an overlay conflict. It runs OverlayStore.takeUpstream for the card's conflict
 * path inside activity.work, then bumps overlayTick.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableIntState
import app.deft.workspace.OverlayStore
import java.io.File

internal class TakeUpstreamClick(
  private val card: OverlayCard?,
  private val activity: DashboardActivity,
  private val overlayDir: File,
  private val overlayTick: MutableIntState,
) : () -> Unit {
  override fun invoke() {
              // Returns early when the card or its conflict path is null.
              val path = card?.conflict ?: return
              activity.work {
                // Unlike keepMine, only the overlay directory and path are passed, not the project
                // directory.
                OverlayStore.takeUpstream(overlayDir, path)
                overlayTick.intValue++
                "Took upstream for $path"
              }
            }
}
