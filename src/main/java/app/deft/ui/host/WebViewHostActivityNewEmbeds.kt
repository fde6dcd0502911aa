/*
 * Asks the repository for the embeds not yet consented to for this app's id and slug.
 */
package app.deft.ui.host

internal class WebViewHostActivityNewEmbeds(private val installed: app.deft.data.InstalledWebApp, private val slug: String) {
    suspend operator fun invoke(): List<String> =
        app.deft.DeftApp.instance.repository.unconsentedEmbeds(installed.id, slug)
}
