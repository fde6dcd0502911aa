package app.deft.ui.home

import app.deft.data.AppRepository
import app.deft.data.declaredCapabilities
import app.deft.ui.consent.ConsentActivity
import app.deft.ui.host.WebViewHostActivity
import app.deft.workspace.AppDeps
import app.deft.workspace.BundledApps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open a web app from the launcher.  When it still has ungranted declared capabilities or
 * missing dependencies and it is a bundled app, the consent screen is shown instead; otherwise
 * the app's host is started and the launch is recorded.
 */
suspend fun openLaunchable(
    item: Launchable,
    activity: HomeActivity,
    repo: AppRepository,
) {
    // Only web items are accepted; any other Launchable throws here.
    item as Launchable.Web
    val caps = item.app.declaredCapabilities()
    // Both checks read storage, so they run on the IO dispatcher.
    val need =
        withContext(Dispatchers.IO) {
            repo.ungrantedCapabilities(item.app.id, caps)
        }
    val needsDeps =
        withContext(Dispatchers.IO) {
            AppDeps.missing(activity, item.app.id, null).isNotEmpty()
        }
    if (need.isNotEmpty() || needsDeps) {
        val bundledId = BundledApps.idFromWebAppId(item.app.id)
        // Apps that are not bundled go straight to the host even with missing grants or
        // dependencies.
        if (bundledId != null) {
            activity.startActivity(
                ConsentActivity.bundledIntent(
                    activity,
                    bundledId,
                    item.app.name,
                    item.app.startUrl,
                    item.app.origin,
                    need,
                    true,
                ),
            )
            // Showing consent skips both starting the host and recording the launch.
            return
        }
    }
    activity.startActivity(
        WebViewHostActivity.intent(
            activity,
            item.app.id,
        ),
    )
    repo.recordWebLaunch(item.app)
}
