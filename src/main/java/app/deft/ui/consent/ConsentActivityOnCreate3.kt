/*
 * Builds the consent screen as a composable function object: it creates the screen's remembered
 * state for capability toggles, reasons, dependencies, network URLs, embeds, tools and passkey
 * sites. It fills that state through the activity's loadConsentState in a launched effect, then
 * hands the same state objects to ConsentScreenContent inside a themed Scaffold. Because the
 * holders are passed by reference, writes made by the loader or the content trigger recomposition
 * here.
 */
package app.deft.ui.consent

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import app.deft.catalog.Capability
import app.deft.registry.ConsentPayload
import app.deft.registry.DeftDependency
import app.deft.registry.DeftTool
import app.deft.ui.theme.AppDeftTheme

/**
 * Implements the composable () -> Unit function type, so an instance can be used wherever a
 * content lambda is expected.
 */
internal class ConsentActivityOnCreate3(
    private val depsAppId: String?,
    private val caps: List<Capability>,
    private val slug: String?,
    private val activity: ConsentActivity,
    private val specialCaps: List<Capability>,
    private val normalCaps: List<Capability>,
    private val skipLaunch: Boolean,
    private val name: String,
    private val newCapsOnly: Boolean,
    private val origin: String,
    private val http: Boolean,
    private val startUrl: String,
    private val manifestUrl: String,
    private val allCaps: List<Capability>,
    private val bundledId: String?,
    private val payload: ConsentPayload,
) : @Composable () -> Unit {
    @Composable
        override fun invoke() {
        AppDeftTheme {
            // Keyed by capability id, and only normal capabilities get an entry, so special
            // capabilities start with no key at all.
            val enabled = remember {
                mutableStateMapOf<String, Boolean>().apply {
                    normalCaps.forEach { put(it.id, true) } // default ON
                }
            }
            // remember keeps each holder across recompositions, so the loaded values survive until
            // this composable leaves the composition.
            val reasons = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
            val replaces = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
            val errorText = remember { mutableStateOf<String?>(null) }
            val deps = remember { mutableStateOf<List<DeftDependency>>(emptyList()) }
            val depsChecked = remember { mutableStateOf(false) }
            val urls = remember { mutableStateOf<List<String>>(emptyList()) }
            val embeds = remember { mutableStateOf<List<String>>(emptyList()) }
            // Embeds the user has ticked; starts empty.
            val embedOptOn = remember { mutableStateMapOf<String, Boolean>() }
            val tools = remember { mutableStateOf<List<DeftTool>>(emptyList()) }
            val downloading = remember { mutableStateOf(false) }
            val passkeySites = remember { mutableStateOf<List<String>>(emptyList()) }
            // Coroutines launched from the content through this scope are cancelled when this
            // composable leaves the composition.
            val scope = rememberCoroutineScope()
            // Loads the consent details once per app id.
            LaunchedEffect(depsAppId) {
                // Keying on depsAppId means a new id cancels a load still in progress and starts
                // another.
                activity.loadConsentState(
                    depsAppId, caps, skipLaunch, slug,
                    passkeySites,
                    depsChecked, deps, urls, embeds, embedOptOn, tools,
                    specialCaps, reasons, normalCaps, replaces,
                )
            }
            // With no capabilities requested, the first non-empty section
            // (dependencies, then network, then tooling) stands alone.
            val frameFreeDeps = caps.isEmpty() && deps.value.isNotEmpty()
            // At most one of the three flags can be true, because each later flag needs the
            // earlier sections to be empty. For example, with no caps, no deps, one URL and one
            // tool, frameFreeNet is true and frameFreeTooling is false.
            val frameFreeNet = caps.isEmpty()
                && deps.value.isEmpty()
                && (urls.value.isNotEmpty() || embeds.value.isNotEmpty())
            val frameFreeTooling = caps.isEmpty()
                && deps.value.isEmpty()
                && urls.value.isEmpty()
                && embeds.value.isEmpty()
                && tools.value.isNotEmpty()
            // A new ConsentScreenContent is built on each recomposition and invoked with the
            // Scaffold's padding.
            Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                content = { pad ->
                    ConsentScreenContent(
                        frameFreeDeps, name, frameFreeTooling, frameFreeNet,
                        newCapsOnly, origin, http, normalCaps, specialCaps,
                        scope, depsAppId, activity, slug, skipLaunch, startUrl,
                        manifestUrl, allCaps, caps, bundledId, payload, enabled,
                        passkeySites, replaces, reasons, deps, urls, embeds,
                        embedOptOn, tools, errorText, downloading, depsChecked,
                    ).invoke(pad)
                },
            )
        }
    }

}
