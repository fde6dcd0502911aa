/*
 * Answers a WebView permission request by granting the listed resources, or by denying the whole
 * request when the list is empty.
 */
package app.deft.ui.agent

import android.webkit.PermissionRequest

internal class GrantPermissionsLambda(
    private val allow: List<String>,
    private val request: PermissionRequest
) {
    operator fun invoke() {
        if (allow.isEmpty()) {
            request.deny()
        } else {
            request.grant(allow.toTypedArray())
        }
    }
}
