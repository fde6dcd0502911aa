/*
 * Maps each project slug to an OverlayCard saying whether its overlay holds edits and, for edited
 * ones, the first conflict with the project directory.
 */
package app.deft.ui.dashboard

import app.deft.data.WebAppEntity
import app.deft.workspace.MyAppsStore
import app.deft.workspace.OverlayStore
import app.deft.workspace.ProjectInfo

/** Builds the per-slug [OverlayCard] map; meant to run on `Dispatchers.IO`. */
fun buildOverlayCards(
    projects: List<ProjectInfo>,
    activity: DashboardActivity,
    rows: Map<String, WebAppEntity>,
): Map<String, OverlayCard> {
    // Duplicate slugs collapse, and the last project wins.
    return projects.associate { proj ->
        val id = rows[proj.slug]?.id ?: MyAppsStore.webAppId(proj.slug)
        val ov = OverlayStore.dir(activity, id)
        // Any meta file or any directory entry counts as modified; a null listing counts as empty.
        val modified = OverlayStore.metaFile(ov).isFile || (ov.isDirectory && !ov.list().isNullOrEmpty())
        val conflict = if (modified) OverlayStore.firstConflict(proj.dir, ov) else null
        proj.slug to OverlayCard(modified, conflict)
    }
}
