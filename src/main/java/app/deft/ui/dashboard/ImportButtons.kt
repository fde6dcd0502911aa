package app.deft.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ImportButtons(activity: DashboardActivity) {
    TextButton(onClick = { activity.importZip.launch(arrayOf("application/zip", "*/*")) }) {
        Text("Import ZIP")
    }
    TextButton(onClick = { activity.importIndex.launch(arrayOf("application/json", "*/*")) }) {
        Text("Import index.json")
    }
}
