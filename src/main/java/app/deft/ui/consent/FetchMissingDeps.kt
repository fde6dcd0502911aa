package app.deft.ui.consent

import app.deft.registry.DeftDependency
import app.deft.workspace.AppDeps

/** Dependencies of the calling app that are missing; errors collapse to empty. */
internal suspend fun fetchMissingDeps(
    activity: ConsentActivity, id: String, slug: String?,
): List<DeftDependency> = runCatching {
    // Any failure yields an empty list, as if nothing were missing.
    AppDeps.missing(activity, id, slug)
}.getOrDefault(emptyList())
