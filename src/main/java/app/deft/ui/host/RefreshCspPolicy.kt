package app.deft.ui.host

import app.deft.DeftApp
import app.deft.data.InstalledWebApp
import app.deft.webview.CspPolicy

/**
 * Looks up the Content-Security-Policy served for [app]'s origin from the repository.
 * Any failure of the lookup yields null.
 */
internal suspend fun WebViewHostActivity.refreshCspPolicy(app: InstalledWebApp): CspPolicy? =
    runCatching {
        DeftApp.instance.repository.cspPolicyFor(app)
    }.getOrNull()
