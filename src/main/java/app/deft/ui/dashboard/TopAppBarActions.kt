/*
 * Supplies the top bar's single Close button.
 */
package app.deft.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Top bar action that closes the dashboard. */
@Composable
fun RowScope.TopAppBarActions(activity: DashboardActivity) {
    // Calling finish() ends the whole dashboard activity rather than navigating within it.
    TextButton(onClick = { activity.finish() }) {
        Text("Close")
    }
}
