package app.deft.ui.dashboard

import app.deft.data.WebAppEntity

/**
 * Groups the dashboard's app list into the sections it renders:
 *  - [mine]: non-bundled apps with a non-null `workspaceSlug`;
 *  - [installed]: the remaining non-bundled apps (no `workspaceSlug`);
 *  - [bundled]: bundled pseudo-apps.
 */
data class DashboardAppGroups(
    val mine: List<WebAppEntity>,
    val installed: List<WebAppEntity>,
    val bundled: List<WebAppEntity>,
) {
    companion object {
        fun of(apps: List<WebAppEntity>): DashboardAppGroups {
            // Case-insensitive name order; the `id` tiebreak keeps same-named entries deterministic.
            val byName: Comparator<WebAppEntity> =
                compareBy<WebAppEntity> { it.name.lowercase() }.thenBy { it.id }
            // Bundled apps keep their input order; only mine and installed are sorted by name.
            val bundled = apps.filter { isBundled(it) }
            // Together with the lines either side, this puts every app into exactly one of the
            // three lists.
            val mine = apps.filter { !isBundled(it) && it.workspaceSlug != null }
            val installed = apps.filter { !isBundled(it) && it.workspaceSlug == null }
            return DashboardAppGroups(
                mine = mine.sortedWith(byName),
                installed = installed.sortedWith(byName),
                bundled = bundled,
            )
        }

        /**
         * An app with tier "bundled" counts as bundled even with a workspace slug; the "bundled:"
         * id prefix counts only when the slug is null.
         */
        fun isBundled(app: WebAppEntity): Boolean =
            app.tier == "bundled" || (app.workspaceSlug == null && app.id.startsWith("bundled:"))
    }
}
