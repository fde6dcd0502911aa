/*
 * A callback that stores its app in Compose state as the pending removal target, replacing any
 * earlier value.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState
import app.deft.data.WebAppEntity

internal class RemoveWorkspaceSetter(
    private val app: WebAppEntity,
    private val removeWorkspaceDelegate: MutableState<WebAppEntity?>,
) : () -> Unit {
    override fun invoke() {
        removeWorkspaceDelegate.value = app
    }
}
