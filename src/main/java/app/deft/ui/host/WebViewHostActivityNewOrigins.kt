/*
 * Asks the repository for the network origins not yet consented to for this app's id and slug.
 */
package app.deft.ui.host

internal class WebViewHostActivityNewOrigins(private val installed: app.deft.data.InstalledWebApp, private val slug: String) {
    suspend operator fun invoke(): List<String> =
        app.deft.DeftApp.instance.repository.unconsentedNetwork(installed.id, slug)
}
