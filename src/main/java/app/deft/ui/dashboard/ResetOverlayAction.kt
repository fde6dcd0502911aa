/*
 * A click handler whose reset runs inside activity.work, yielding "Reset edits" as its message.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableIntState

import app.deft.data.WebAppEntity
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

/** Resets the app's overlay and bumps the overlay tick so the UI refreshes. */
internal class ResetOverlayAction(
    private val activity: DashboardActivity,
    private val store: MyAppsStore,
    private val row: WebAppEntity?,
    private val proj: ProjectInfo,
    private val overlayTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        activity.work {
            // The overlay key is the entity id when a row exists, else the project slug.
            val id = row?.id ?: proj.slug
            store.resetOverlay(id)
            // This is bumped only after resetOverlay returns, so a throwing reset leaves the tick
            // unchanged.
            overlayTick.intValue++
            "Reset edits"
        }
    }
}
