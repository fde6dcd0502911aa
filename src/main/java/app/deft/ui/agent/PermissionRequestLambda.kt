/*
 * Decides a WebView permission request from stored grants. Each requested resource that maps to a
 * capability is kept unless the repository reports DENIED for that capability and the installed
 * app. The kept list is then granted, or the request is denied, on the main thread.
 */
package app.deft.ui.agent

import android.webkit.PermissionRequest
import app.deft.DeftApp
import app.deft.catalog.GrantLevel
import app.deft.data.InstalledWebApp
import app.deft.webview.WebPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PermissionRequestLambda(
    private val request: PermissionRequest,
    private val installed: InstalledWebApp
) {
    suspend operator fun invoke() {
        val repo = DeftApp.instance.repository
        val allow = request.resources.mapNotNull { resource ->
            val cap = WebPlatform.capabilityFor(resource) ?: return@mapNotNull null
            if (repo.grantLevel(installed.id, cap) != GrantLevel.DENIED) {
                resource
            } else {
                null
            }
        }
        withContext(Dispatchers.Main) {
            GrantPermissionsLambda(allow, request)()
        }
    }
}
