/*
 * Fetches the installed app for id from the repository, or null when the repository returns none.
 */
package app.deft.ui.host

internal class WebViewHostActivityInstalledApp(private val id: String) {
    suspend operator fun invoke(): app.deft.data.InstalledWebApp? =
        app.deft.DeftApp.instance.repository.getApp(id)
}
