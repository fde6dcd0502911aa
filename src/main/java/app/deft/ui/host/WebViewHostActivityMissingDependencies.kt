/*
 * Lists the dependencies still missing for the installed app and slug by asking AppDeps with the
 * activity, the app id and the slug.
 */
package app.deft.ui.host

import app.deft.registry.DeftDependency

internal class WebViewHostActivityMissingDependencies(
    private val activity: app.deft.ui.host.WebViewHostActivity,
    private val installed: app.deft.data.InstalledWebApp,
    private val slug: String,
) {
    operator fun invoke(): List<DeftDependency> =
        app.deft.workspace.AppDeps.missing(activity, installed.id, slug)
}
