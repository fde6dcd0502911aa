package app.deft.ui.consent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.bridge.SpecialAsks
import app.deft.catalog.Capability
import app.deft.catalog.Risk
import app.deft.data.InstalledWebApp
import app.deft.permissions.OsPermissionHelper
import app.deft.registry.ConsentPayload
import app.deft.registry.DeftTool
import app.deft.registry.decodeConsentPayload
import app.deft.registry.encode
import app.deft.ui.OverlayGuard
import app.deft.ui.host.WebViewHostActivity
import app.deft.workspace.BundledApps
import app.deft.workspace.MyAppsStore
import kotlinx.coroutines.launch

/**
 * Consent sheet for a web app's declared capabilities. Splits them by catalog risk, records what the
 * user approved, runs the OS permission and role preflight, then opens the WebView host (or just
 * returns a result when the launch is skipped).
 */
class ConsentActivity : ComponentActivity() {

    private var pendingCaps: List<Capability> = emptyList()
    private var askedRuntime = false
    private var askedDialerRole = false
    private var askedSmsRole = false
    private var onReadyToInstall: (() -> Unit)? = null

    /**
     * Token of a point-of-use ask. When set, the sheet may only confirm the listed capabilities, skips
     * the runtime permission request and never launches the app; the ask is closed when the sheet
     * finishes. `null` for a workspace/bundled install.
     */
    internal var pointOfUseToken: String? = null

    /**
     * The callback ignores the grant result. It resumes the preflight, and the asked flags keep it
     * moving forward.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { continueInstall() }

    private val roleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { continueInstall() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayGuard.protect(this)
        enableEdgeToEdge()

        pointOfUseToken = intent.getStringExtra(EXTRA_ASK_TOKEN)
        val payload = intent.getStringExtra(EXTRA_MANIFEST_JSON)?.let {
            // A malformed payload is treated the same as a missing one: the sheet closes without
            // showing anything.
            runCatching { decodeConsentPayload(it) }.getOrNull()
        } ?: run { finish(); return }
        val appName = payload.name
        val startUrl = payload.startUrl
        val origin = payload.origin
        val manifestUrl = payload.manifestUrl
        val manifestHttp = payload.http
        val slug = intent.getStringExtra(EXTRA_WORKSPACE_SLUG)
        val newCapsOnly = intent.getBooleanExtra(EXTRA_NEW_CAPS, false)
        // A point-of-use ask never launches the app, whatever EXTRA_SKIP_LAUNCH says.
        val skipLaunch = intent.getBooleanExtra(EXTRA_SKIP_LAUNCH, false) || pointOfUseToken != null
        // The intent extra wins over the id carried inside the payload.
        val bundledId = intent.getStringExtra(EXTRA_BUNDLED_ID) ?: payload.bundledId

        val caps = payload.capabilities.mapNotNull { Capability.fromId(it) }
        // An empty allCapabilities falls back to the declared list, so the approval always has a
        // non-empty reference set when caps is non-empty.
        val allWanted = payload.allCapabilities.mapNotNull { Capability.fromId(it) }.ifEmpty { caps }

        // Point-of-use asks fail closed: the offer is shown only when `onlyCapabilities` names exactly
        // the declared capabilities and none of them is SPECIAL; otherwise the sheet finishes silently.
        if (pointOfUseToken != null) {
            val allowed = intent.getStringArrayListExtra(EXTRA_ONLY_CAPABILITIES)?.toSet()
            // Unknown ids are dropped by mapNotNull, so a token naming one makes the sizes differ
            // and the sheet closes. The size check also catches duplicate ids in the payload,
            // which toSet alone would collapse.
            if (allowed == null || allowed.isEmpty() || caps.size != allowed.size ||
                caps.map { it.id }.toSet() != allowed
            ) {
                finish()
                return
            }
            if (caps.any { it.risk == Risk.SPECIAL }) {
                finish()
                return
            }
        }

        // SPECIAL capabilities are shown separately; the permission preflight only covers the others.
        val normalCaps = caps.filterNot { it.risk == Risk.SPECIAL }
        val specialCaps = caps.filter { it.risk == Risk.SPECIAL }
        // Until the user approves, the preflight would cover every non-SPECIAL declared
        // capability.
        pendingCaps = normalCaps

        // Web app id from the workspace slug, falling back to the bundled id.
        val depsAppId = slug?.let { MyAppsStore.webAppId(it) }
            ?: bundledId?.let { BundledApps.webAppId(it) }

        val screen = ConsentActivityOnCreate3(
            depsAppId, caps, slug, this, specialCaps, normalCaps, skipLaunch, appName, newCapsOnly,
            origin, manifestHttp, startUrl, manifestUrl, allWanted, bundledId, payload,
        )
        setContent { screen.invoke() }
    }

    /**
     * Records consent for the [selected] capabilities out of the [shown] ones, then runs the permission
     * preflight and opens the host (or returns a result when [skipLaunch] is set).
     */
    internal suspend fun approve(
        name: String,
        startUrl: String,
        origin: String,
        manifestUrl: String,
        allCaps: List<Capability>,
        shown: List<Capability>,
        selected: List<Capability>,
        slug: String?,
        bundledId: String?,
        catalogHash: String?,
        existingAppId: String?,
        skipLaunch: Boolean,
        shownOrigins: List<String>,
        shownEmbeds: List<String>,
        tickedEmbeds: List<String>,
        shownTools: List<DeftTool>,
    ) {
        val repo = DeftApp.instance.repository
        val app = when {
            // A workspace slug takes precedence over a bundled id when both are present.
            slug != null -> repo.applyWorkspaceConsent(slug, shown, selected)
                .also { installed ->
                    // Only a real launch counts as an open.
                    if (!skipLaunch) {
                        repo.touchWorkspaceOpened(installed.id)
                        // The launch is recorded only if the web app row can be read back.
                        DeftApp.instance.database.webApps().get(installed.id)
                            ?.let { repo.recordWebLaunch(it) }
                    }
                }
            bundledId != null -> repo.applyBundledConsent(bundledId, shown, selected)
            else -> { finish(); return }
        }
        // Network, embed and tool consent are recorded from what the user reviewed, and only for a
        // regular install, not for a point-of-use ask.
        if (pointOfUseToken == null) {
            repo.recordNetworkConsent(app.id, slug, shownOrigins)
            repo.recordEmbedConsent(app.id, slug, shownEmbeds, tickedEmbeds)
            repo.recordToolConsent(app.id, slug, shownTools)
        }

        pendingInstallId = app.id
        // From here the preflight covers only what the user ticked, not everything that was shown.
        pendingCaps = selected
        onReadyToInstall = {
            if (skipLaunch) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                startActivity(WebViewHostActivity.intent(this, app.id))
                finish()
            }
        }
        continueInstall()
    }

    /** Id of the installed web app waiting for the permission preflight to finish. */
    private var pendingInstallId: String? = null

    /** Releases a point-of-use ask when the sheet goes away. */
    override fun onDestroy() {
        super.onDestroy()
        // A configuration change also destroys the activity, but the ask stays open then. It is
        // released only when the sheet is really going away.
        if (isFinishing) {
            pointOfUseToken?.let { SpecialAsks.closed(it) }
        }
    }

    private fun continueInstall() {
        val hostCaps = pendingCaps
        // 1) Missing runtime permissions are asked once; a point-of-use ask requests none.
        val missing = if (pointOfUseToken != null) emptyList()
        else OsPermissionHelper.missingRuntime(this, hostCaps)
        // The askedRuntime flag stops a denial from re-prompting forever. Permissions left denied
        // do not block the launch; the next step runs anyway.
        if (missing.isNotEmpty() && !askedRuntime) {
            askedRuntime = true
            permLauncher.launch(missing.toTypedArray()); return
        }
        // 2) Role requests, each asked once.
        if (OsPermissionHelper.needsSmsRole(this, hostCaps) && !askedSmsRole) {
            askedSmsRole = true
            // If no role intent is available, the flag is already set, so the dialer check runs
            // next instead of retrying.
            OsPermissionHelper.smsRoleIntent(this)?.let { roleLauncher.launch(it); return }
        }
        if (OsPermissionHelper.needsDialerRole(this, hostCaps) && !askedDialerRole) {
            askedDialerRole = true
            OsPermissionHelper.dialerRoleIntent(this)?.let { roleLauncher.launch(it); return }
        }

        // The bridge is started on every path that gets past the preflight, including skip-launch
        // results.
        BridgeService.start(this)
        onReadyToInstall?.invoke()
        // Cleared after running, so a later continueInstall call cannot finish or launch the host
        // a second time.
        onReadyToInstall = null
    }

    companion object {
        const val EXTRA_MANIFEST_JSON = "manifestJson"
        const val EXTRA_WORKSPACE_SLUG = "workspaceSlug"
        const val EXTRA_NEW_CAPS = "newCaps"
        const val EXTRA_SKIP_LAUNCH = "skipLaunch"
        const val EXTRA_BUNDLED_ID = "bundledId"
        const val EXTRA_ASK_TOKEN = "askToken"
        const val EXTRA_ONLY_CAPABILITIES = "onlyCapabilities"

        fun workspaceIntent(
            context: Context,
            slug: String,
            name: String,
            startUrl: String,
            origin: String,
            manifestUrl: String,
            pending: List<Capability>,
            newCapsOnly: Boolean,
            skipLaunch: Boolean = false,
        ): Intent = Intent(context, ConsentActivity::class.java)
            .putExtra(
                EXTRA_MANIFEST_JSON,
                    ConsentPayload(
                        manifestUrl = manifestUrl, name = name, startUrl = startUrl,
                        origin = origin, capabilities = pending.map { it.id }, http = false,
                    ).encode(),
            )
            .putExtra(EXTRA_WORKSPACE_SLUG, slug)
            .putExtra(EXTRA_NEW_CAPS, newCapsOnly)
            .putExtra(EXTRA_SKIP_LAUNCH, skipLaunch)

        fun pointOfUseIntent(context: Context, app: InstalledWebApp, capabilities: List<Capability>, askToken: String): Intent? {
            // The intent is refused up front, because onCreate would close the sheet for the same
            // inputs anyway.
            if (capabilities.isEmpty() || capabilities.any { it.risk == Risk.SPECIAL }) return null
            val slug = app.workspaceSlug
            // A bundled app is identified by its catalog id, recovered from the app id.
            val bundledId = if (slug == null && app.tier == "bundled")
                BundledApps.idFromWebAppId(app.id) else null
            // An app with neither a workspace slug nor a bundled id has no consent path here.
            if (slug == null && bundledId == null) return null
            return Intent(context, ConsentActivity::class.java)
                .putExtra(EXTRA_MANIFEST_JSON,
                    ConsentPayload(
                        manifestUrl = app.manifestUrl, name = app.name, startUrl = app.startUrl,
                        origin = app.origin, capabilities = capabilities.map { it.id }, http = false,
                        bundledId = bundledId,
                    ).encode())
                .putExtra(EXTRA_WORKSPACE_SLUG, slug)
                .putExtra(EXTRA_BUNDLED_ID, bundledId)
                .putExtra(EXTRA_NEW_CAPS, true)
                .putExtra(EXTRA_SKIP_LAUNCH, true)
                .putExtra(EXTRA_ASK_TOKEN, askToken)
                // The exact capabilities this ask may confirm; onCreate rejects any mismatch.
                .putStringArrayListExtra(EXTRA_ONLY_CAPABILITIES, ArrayList(capabilities.map { it.id }))
        }

        /** Consent intent for a bundled app; its manifest URL is derived from the origin. */
        fun bundledIntent(
            context: Context,
            bundledId: String,
            name: String,
            startUrl: String,
            origin: String,
            pending: List<Capability>,
            newCapsOnly: Boolean,
        ): Intent = Intent(context, ConsentActivity::class.java)
            .putExtra(
                EXTRA_MANIFEST_JSON,
                    ConsentPayload(
                        manifestUrl = "$origin/manifest.json", name = name,
                        startUrl = startUrl, origin = origin,
                        capabilities = pending.map { it.id }, http = false, bundledId = bundledId,
                    ).encode(),
            )
            .putExtra(EXTRA_BUNDLED_ID, bundledId)
            .putExtra(EXTRA_NEW_CAPS, newCapsOnly)
    }
}
