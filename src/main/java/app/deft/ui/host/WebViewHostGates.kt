package app.deft.ui.host

import app.deft.DeftApp
import app.deft.bridge.GrantedPrefixes
import app.deft.data.InstalledWebApp
import app.deft.webview.CspPolicy

/** The app's current grants as resolved gate prefixes. */
internal suspend fun WebViewHostActivity.loadGates(installed: InstalledWebApp): GrantedPrefixes.Gates =
    gatesOf(installed)

/** The effective injected CSP for [installed]. */
internal suspend fun loadPolicy(installed: InstalledWebApp): CspPolicy =
    DeftApp.instance.repository.cspPolicyFor(installed)
