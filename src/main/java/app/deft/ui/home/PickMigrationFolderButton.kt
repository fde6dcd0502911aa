/*
 * Shows a button that launches the activity's folder picker; the picker's result callback imports
 * the chosen tree and updates migratePickerNeeded.
 */
package app.deft.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Opens the folder picker for the storage migration. */
@Composable
internal fun PickMigrationFolderButton(activity: HomeActivity) {
    // A null input opens the picker without a suggested starting folder.
    val onClick = remember(activity) {
        { activity.migratePicker.launch(null) }
    }
    TextButton(onClick) {
        Text("Choose folder")
    }
}
