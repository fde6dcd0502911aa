/*
 * Shows a Skip button that turns off the stored migration prompt and hides the dialog at once.
 */
package app.deft.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.deft.workspace.StorageMigration

/** Skips the storage migration and stops asking for a folder. */
@Composable
internal fun SkipMigrationButton(activity: HomeActivity) {
    val onClick = remember(activity) {
        {
            // Storing the choice makes it outlive this activity, while the state write below only
            // hides the dialog now.
            StorageMigration.setNeedsPicker(activity, false)
            activity.migratePickerNeeded.value = false
        }
    }
    TextButton(onClick) {
        Text("Skip")
    }
}
