/*
 * Shows an OK button that stores in fl_storage that the URL apps notice was seen, then clears
 * urlAppsNotice so the dialog closes.
 */
package app.deft.ui.home

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Remembers that the removed URL apps notice was seen and hides it. */
@Composable
internal fun DismissUrlAppsNoticeButton(activity: HomeActivity) {
    val onClick = remember(activity) {
        {
            // onCreate reads this flag, so the notice stays hidden on later launches.
            activity.getSharedPreferences("fl_storage", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("removed_url_apps_notice", true)
                .apply()
            activity.urlAppsNotice.value = false
        }
    }
    TextButton(onClick) {
        Text("OK")
    }
}
