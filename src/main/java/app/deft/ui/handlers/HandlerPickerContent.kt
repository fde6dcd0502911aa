package app.deft.ui.handlers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.data.InstalledWebApp

/**
 * The picker's content: a title, the request's description ("The app gets this
 * link." / "The app gets a copy of the file."), the list of installed handlers,
 * an "Always use this app" tick for the alias and a Cancel button that closes
 * the picker.
 */
@Composable
internal fun HandlerPickerContent(
  request: HandlerPickerActivity.Request,
  apps: List<InstalledWebApp>,
  defaults: HandlerDefaults,
  alias: HandlerAlias,
  activity: HandlerPickerActivity,
  alwaysState: MutableState<Boolean>,
) {
  val intent =
    when (request) {
      is HandlerPickerActivity.Request.Files -> "The app gets a copy of the file."
      is HandlerPickerActivity.Request.Link -> "The app gets this link."
    }
  // The caller owns this state; toggles here write straight into it.
  var always by alwaysState
  Column(
    Modifier.padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text("Open with", style = MaterialTheme.typography.titleMedium)
    Text(
      intent,
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The height cap makes a long list scroll within 360dp instead of pushing the tick and Cancel
    // rows down.
    LazyColumn(Modifier.heightIn(max = 360.dp)) {
      // Keys are app ids, so each row's state follows its app when the list changes; LazyColumn
      // throws on duplicate keys, so ids must be unique.
      items(apps, key = { it.id }) { app ->
        // The alias's current default is marked in place on its own row.
        val isDefault = defaults.get(alias) == app.id
        // The last argument is true whenever this row is already the default or the tick is set,
        // so choosing the default row never passes false.
        WebAppListRow(
          app = app,
          onClick = { activity.pick(request, app, alias, isDefault || always) },
          trailing = {
            if (isDefault) {
              Text("Default", color = MaterialTheme.colorScheme.primary)
            }
          },
        )
      }
    }
    Row(
      Modifier.fillMaxWidth().clickable { always = !always },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Checkbox(checked = always, onCheckedChange = { always = it })
      Text("Always use this app for ${alias.label}", style = MaterialTheme.typography.bodyMedium)
    }
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.End,
    ) {
      // Closes without calling pick, so nothing is handed to an app.
      TextButton(onClick = { activity.finish() }) {
        Text("Cancel")
      }
    }
  }
}
