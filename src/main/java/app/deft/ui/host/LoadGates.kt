package app.deft.ui.host

import app.deft.bridge.GrantedPrefixes
import app.deft.data.InstalledWebApp

/**
 * The trust gates for [app], as resolved by [gatesOf].
 */
internal suspend fun WebViewHostActivity.loadGates(app: InstalledWebApp): GrantedPrefixes.Gates {
    // Delegates unchanged, so any exception from gatesOf reaches the caller.
    return gatesOf(app)
}
