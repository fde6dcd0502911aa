package app.deft.ui.consent

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.registry.DeftDependency
import app.deft.registry.DeftTool
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the app's passkey sites, deps, origins, embeds, tools, special-capability
 * reasons and takeover notices in the background, stores them in the given states,
 * and — when there's nothing to consent to at all — sets the "launch once granted"
 * result or opens the app, then finishes.
 */
internal suspend fun ConsentActivity.loadConsentState(
    depsAppId: String?,
    caps: List<Capability>,
    skipLaunch: Boolean,
    slug: String?,
    passkeySites: MutableState<List<String>>,
    depsChecked: MutableState<Boolean>,
    deps: MutableState<List<DeftDependency>>,
    origins: MutableState<List<String>>,
    embeds: MutableState<List<String>>,
    embedTicked: SnapshotStateMap<String, Boolean>,
    tools: MutableState<List<DeftTool>>,
    specialCaps: List<Capability>,
    reasons: MutableState<Map<String, String>>,
    normalCaps: List<Capability>,
    replaces: MutableState<Map<String, String>>,
) {
    // This runs before the point-of-use return so passkey sites are filled in either way.
    if (depsAppId != null && caps.any { it == Capability.WEBAUTHN }) {
        passkeySites.value = withContext(Dispatchers.IO) { fetchPasskeyRpIds(depsAppId, slug) }
    }
    // With a pointOfUseToken, only passkey sites are loaded. Marking depsChecked here stops the UI
    // from waiting, but deps, origins, embeds, tools, reasons and replaces keep their earlier
    // values.
    if (pointOfUseToken != null) { depsChecked.value = true; return }
    // A null app id gives an empty list rather than skipping the assignment.
    deps.value = depsAppId?.let { withContext(Dispatchers.IO) { fetchMissingDeps(this@loadConsentState, it, slug) } } ?: emptyList()
    origins.value = depsAppId?.let { withContext(Dispatchers.IO) { fetchUnconsentedNetwork(it, slug) } } ?: emptyList()
    embeds.value = depsAppId?.let { withContext(Dispatchers.IO) { fetchUnconsentedEmbeds(it, slug) } } ?: emptyList()
    // Embeds default to allowed (checked); the user can untick any they don't want.
    embeds.value.forEach { embedTicked.putIfAbsent(it, true) }
    tools.value = depsAppId?.let { withContext(Dispatchers.IO) { fetchUnconsentedTools(it, slug) } } ?: emptyList()
    reasons.value = withContext(Dispatchers.IO) { reasonsByCapability(specialCaps, depsAppId, slug) }
    // Surface the "takes over from X" line for each regular capability whose
    // exclusive group is currently held by a different app.
    replaces.value = withContext(Dispatchers.IO) {
        val repo = DeftApp.instance.repository
        normalCaps.mapNotNull { cap ->
            val group = cap.exclusiveGroup ?: return@mapNotNull null
            // A failed holder lookup counts as no holder, so no takeover line is shown.
            val holder = runCatching { repo.specialHolder(group) }.getOrNull() ?: return@mapNotNull null
            if (holder == depsAppId) return@mapNotNull null
            // A missing app or a failed lookup still shows the notice, using "another app" as the
            // name.
            val holderName = runCatching { repo.getApp(holder)?.name }.getOrNull() ?: "another app"
            cap.id to ConsentText.replacesHolder(holderName, group)
        }.toMap()
    }
    // This is set only after every list is loaded, so the UI never reads half-filled state.
    depsChecked.value = true
    // This auto-completes only when an app id is known; a null depsAppId never launches or
    // finishes here.
    if (caps.isEmpty() && deps.value.isEmpty() && origins.value.isEmpty() &&
        embeds.value.isEmpty() && tools.value.isEmpty() && depsAppId != null
    ) {
        if (skipLaunch) setResult(Activity.RESULT_OK)
        else startActivity(WebViewHostActivity.intent(this, depsAppId))
        finish()
    }
}
