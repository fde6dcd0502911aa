/*
 * Shows a Copy button that makes a user-owned copy of a bundled app. It maps the entity id to a
 * bundled id, picks a slug no existing project uses, and calls copyToMyApps on the calling thread.
 * Only after that returns does it launch copyAppJob on the IO dispatcher with the repository,
 * store and disk list.
 */
package app.deft.ui.dashboard

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import app.deft.workspace.BundledApps
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Copies a bundled app into My Apps under a free slug. */
@Composable
internal fun CopyAppButton(
    app: WebAppEntity,
    myApps: MyAppsStore,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repo: AppRepository,
    disk: MutableState<List<ProjectInfo>>,
) {
    // Non-bundled entities do nothing. If requireSlug rejects the id, the slug becomes "copy-"
    // plus the id, cut to 40 characters. Taken slugs get suffixes: if "demo" exists, the copy
    // tries "demo-copy", then "demo-copy-2", "demo-copy-3" and so on.
    TextButton(
        onClick = {
            val id = BundledApps.idFromWebAppId(app.id) ?: return@TextButton
            val slug = runCatching { MyAppsStore.requireSlug(id) }
                .getOrElse { "copy-$id".take(40) }
            // Avoid colliding with an existing slug the user owns.
            var freeSlug = if (myApps.hasProject(slug)) "$slug-copy" else slug
            var n = 2
            while (myApps.hasProject(freeSlug)) freeSlug = "$slug-copy-${n++}"
            try {
                // If this throws, the error is swallowed and no background job starts.
                BundledApps.copyToMyApps(activity, id, freeSlug)
                scope.launch(Dispatchers.IO) {
                    copyAppJob(repo, freeSlug, myApps, disk)
                }
            } catch (_: Throwable) {
            }
        },
    ) { Text("Copy") }
}
