/*
 * Adds the approval step to ConsentActivity. When dependencies are pending and an app id is known,
 * it first fetches the missing ones on the IO dispatcher, reporting progress and errors through
 * the passed Compose states, and only then hands the consent choices to approve.
 */
package app.deft.ui.consent

import androidx.compose.runtime.MutableState

import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.registry.ConsentPayload
import app.deft.registry.DeftDependency
import app.deft.registry.DeftTool
import app.deft.workspace.AppDeps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads missing dependencies first when there are any; on failure the
 * error is shown and nothing is approved. Otherwise the consent is approved.
 */
internal suspend fun ConsentActivity.approveFlow(
    depsAppId: String?,
    skipLaunch: Boolean,
    name: String,
    startUrl: String,
    origin: String,
    manifestUrl: String,
    allCaps: List<Capability>,
    caps: List<Capability>,
    selected: List<Capability>,
    slug: String?,
    bundledId: String?,
    payload: ConsentPayload,
    shownOrigins: List<String>,
    shownEmbeds: List<String>,
    tickedEmbeds: List<String>,
    shownTools: List<DeftTool>,
    depsState: MutableState<List<DeftDependency>>,
    downloading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The download runs only if the list is non-empty and depsAppId is non-null; otherwise
    // approval goes ahead directly.
    if (depsState.value.isNotEmpty() && depsAppId != null) {
        // Clears any message left by an earlier failed attempt.
        downloading.value = true; error.value = null
        val failure = withContext(Dispatchers.IO) {
            // runCatching turns a thrown exception into a value, so a null result means success.
            runCatching { AppDeps.downloadMissing(this@approveFlow, depsAppId, slug) }.exceptionOrNull()
        }
        downloading.value = false
        if (failure != null) {
            // A null exception message falls back to the fixed wording.
            error.value = "Download failed: ${failure.message ?: "the library could not be verified"}. Nothing was changed."
            return
        }
        // This runs only after a successful download.
        if (skipLaunch) DeftApp.instance.myApps.bumpPreview()
    }
    // Only catalogHash and existingAppId from the payload are passed on.
    approve(
        name, startUrl, origin, manifestUrl, allCaps, caps, selected, slug, bundledId,
        payload.catalogHash, payload.existingAppId, skipLaunch,
        shownOrigins, shownEmbeds, tickedEmbeds, shownTools,
    )
}
