/*
 * Chooses the consent button's text from the mode flags, checking them in order. For example, if
 * onlyDeps and onlyTools are both true, the label is "Download and open".
 */
package app.deft.ui.consent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.deft.registry.DeftDependency

@Composable
internal fun RowScope.ConsentButtonLabel(
    onlyDeps: Boolean, onlyTools: Boolean, onlyNetwork: Boolean, newCapsOnly: Boolean,
    deps: List<DeftDependency>,
) {
    Text(when {
        onlyDeps -> "Download and open"
        onlyTools -> "Allow"
        onlyNetwork -> "Allow and open"
        // Non-empty deps with newCapsOnly gives "Allow and download".
        deps.isNotEmpty() && newCapsOnly -> "Allow and download"
        deps.isNotEmpty() -> "Allow, download and install"
        newCapsOnly -> "Allow"
        else -> "Allow and install"
    })
}
