package app.deft.bridge.modules

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.deft.bridge.AuthNonces
import app.deft.bridge.AuthSpec
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgePicks
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.UserGesture
import app.deft.bridge.jsonArg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * OAuth sign-in for web apps. The bridge opens a Custom Tab where the user signs in on the
 * provider's page; the page then redirects to a URI keyed by a single-use nonce.
 *
 * Two methods only:
 * - `auth.prepare` issues a nonce and returns the redirect URI.
 * - `auth.start` checks the provider's start URL, opens it in a tab, and resolves with the
 *   final redirect URL once it arrives.
 */
class AuthModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "auth.prepare" -> prepare(request)
        "auth.start" -> start(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private fun prepare(request: BridgeRequest): BridgeOutcome {
        val nonce = AuthNonces.shared.issue(request.webAppId)
        val redirectUri = AuthSpec.redirectUri(AuthSpec.scheme(context.packageName), nonce)
        return BridgeOutcome.Ok(buildJsonObject {
            put("nonce", JsonPrimitive(nonce))
            put("redirectUri", JsonPrimitive(redirectUri))
        })
    }

    private suspend fun start(request: BridgeRequest): BridgeOutcome {
        val url = request.args.jsonArg("url")
            ?: return BridgeOutcome.Err("invalid_args", "url required")
        val nonce = request.args.jsonArg("nonce")
            ?: return BridgeOutcome.Err("invalid_args", "nonce required")

        // Every check that can fail runs before AuthNonces.start, so a rejected call leaves the
        // prepared nonce usable.
        AuthSpec.startUrlProblem(url)?.let { return BridgeOutcome.Err("invalid_args", it) }
        if (!AuthSpec.isNonce(nonce)) {
            return BridgeOutcome.Err("invalid_args", "nonce is not valid")
        }
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        // Opening a page outside the app needs a recent tap in it.
        if (!UserGesture.recent(request.webAppId)) {
            return BridgeOutcome.Err("not_granted", "Sign-in needs a tap in the app first")
        }
        // A nonce can open a tab once, and only for the app prepare issued it to.
        if (!AuthNonces.shared.start(nonce, request.webAppId)) {
            return BridgeOutcome.Err(
                "invalid_args",
                "Sign-in was not prepared, or it already ran or expired",
            )
        }
        // Registered before the tab opens, so a redirect that arrives quickly has a pending
        // sign-in to complete.
        val pending = BridgePicks.registerAuth(nonce)
        // Whatever happens after start, including a throw or cancellation, the nonce is
        // released and the pending sign-in completed.
        try {
            // The activity is started on the main thread.
            val opened = withContext(Dispatchers.Main) { openTab(url) }
            if (!opened) {
                return BridgeOutcome.Err("unsupported", "No browser can open the sign-in page")
            }
            // Ten minutes. The tab is left to close on its own. A timeout and a null completion
            // (as hostResumed sends) both end here as cancelled.
            val redirected = withTimeoutOrNull(600_000L) { pending.await() }
                ?: return BridgeOutcome.Err("cancelled", "Sign-in was closed or timed out")
            return BridgeOutcome.Ok(buildJsonObject { put("url", JsonPrimitive(redirected)) })
        } finally {
            // Runs on every exit, including an unopened tab, a timeout and cancellation of this
            // coroutine.
            AuthNonces.shared.cancel(nonce)
            BridgePicks.completeAuth(nonce, null)
        }
    }

    /** Whether a browser could open [url], opening it if so. */
    private fun openTab(url: String): Boolean {
        val uri = Uri.parse(url)
        val browser = browserPackage(uri) ?: return false
        return try {
            val intent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .intent
            intent.data = uri
            // Pinned to the chosen browser so no chooser appears.
            intent.setPackage(browser)
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * The browser a sign-in tab opens in. Prefers the user's default browser when it is
     * also a Custom Tab host, falling back to any installed one; null when none exists or
     * the lookup fails.
     */
    private fun browserPackage(uri: Uri): String? = runCatching {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        // Without a default browser this can resolve to the "android" chooser, which pickBrowser
        // drops.
        val default = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        // MATCH_ALL also lists browsers that are not the default handler.
        val all = @Suppress("DEPRECATION") pm
            .queryIntentActivities(probe, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
        // The default goes first so distinct() keeps it ahead of the rest.
        val customTabs = (listOfNotNull(default) + all).distinct().filter {
            // A package counts as a Custom Tab host when it answers this service action.
            val svc = Intent("android.support.customtabs.action.CustomTabsService").setPackage(it)
            pm.resolveService(svc, 0) != null
        }.toSet()
        pickBrowser(default, all, customTabs, context.packageName)
    }.getOrNull()

    companion object {
        /**
         * Which browser opens a sign-in tab, or null when none can. Prefers the default
         * browser if it hosts Custom Tabs, then any Custom Tab host, then any browser. This
         * app's own package and the "android" chooser are never picked.
         */
        fun pickBrowser(
            default: String?,
            all: List<String>,
            customTabs: Set<String>,
            own: String,
        ): String? {
            // Example: default "b", all ["a","b","c"], customTabs {"c"} gives candidates [b,a,c].
            // "b" is not a host, so "c" is picked.
            val candidates = (listOfNotNull(default) + all)
                .distinct()
                .filterNot { it == own || it == "android" }
            return candidates.firstOrNull { it == default && customTabs.contains(it) }
                ?: candidates.firstOrNull { customTabs.contains(it) }
                ?: candidates.firstOrNull()
        }

        // SupervisorJob keeps one failed watcher from cancelling the others.
        private val watchScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Lets a redirect that lands just after the host resumes finish first.
        private const val RETURN_GRACE_MS = 1_500L

        /**
         * Abandons any sign-in of [webAppId] still pending one grace period after the host
         * resumed. Scoped to the `AuthNonces.startedNonces(webAppId)` snapshot taken when
         * called, so a later `start` for that app is not cancelled by this.
         */
        fun hostResumed(webAppId: String) {
            val pending = AuthNonces.shared.startedNonces(webAppId)
            if (pending.isEmpty()) return
            watchScope.launch {
                delay(RETURN_GRACE_MS)
                pending.forEach { nonce ->
                    if (AuthNonces.shared.abandon(nonce)) {
                        BridgePicks.completeAuth(nonce, null)
                    }
                }
            }
        }
    }
}
