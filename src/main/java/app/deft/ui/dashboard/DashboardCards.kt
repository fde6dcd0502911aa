/*
 * Dashboard building blocks in Compose. WorkspaceCard shows one project: it uses InstalledAppCard
 * when a launcher row exists, or a plain name, slug and folder block when it doesn't, and then
 * adds action buttons that only call back to the caller. ActivityLog collects the repository's log
 * flow as state and maps app ids to names once per apps list. It shows a sentence summarising
 * granted calls from the last 24 hours, then one timestamped row per log entry. Nothing here
 * changes data directly.
 */
package app.deft.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.BuildConfig
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.AppRepository
import app.deft.data.GrantEntity
import app.deft.data.UsageLogEntity
import app.deft.data.WebAppEntity
import app.deft.workspace.ProjectInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One workspace project. Installed ones carry the app-row controls;
 *  uninstalled ones show their name, slug and folder and still get an
 *  open button. */
@Composable
internal fun WorkspaceCard(
    proj: ProjectInfo,
    row: WebAppEntity?,
    grants: List<GrantEntity>,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onGrant: (Capability, GrantLevel) -> Unit,
    onClearFolder: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit,
    onFork: () -> Unit,
    onResetOverlay: () -> Unit,
    onResetGrants: () -> Unit,
    onRollback: () -> Unit,
    modified: Boolean,
    conflict: String?,
    onKeepMine: () -> Unit,
    onTakeUpstream: () -> Unit,
) {
    // Everything below is stacked 8dp apart, so the shared buttons sit under whichever branch is
    // drawn.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (row != null) {
            // Only open, grant, clear-folder and remove go into InstalledAppCard. Pin, export,
            // fork, the resets, rollback and delete are drawn below for both branches, so they
            // never need to be wired twice.
            InstalledAppCard(
                row = row,
                grants = grants,
                onOpen = onOpen,
                onGrant = onGrant,
                onClearFolder = onClearFolder,
                onRemove = onRemove,
                removeLabel = "Remove from launcher",
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(proj.name, style = MaterialTheme.typography.titleMedium)
                Text(proj.slug, style = MaterialTheme.typography.bodySmall)
                Text(
                    proj.dir.path,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Not opened yet: its permissions appear here and under Apps " +
                        "after the first open.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Uses the same onOpen as the installed branch, so opening is what creates the row
                // that switches this card to InstalledAppCard.
                TextButton(onClick = onOpen) { Text("Open app") }
            }
        }
        // Always available, installed or not.
        TextButton(onClick = onPin) { Text(if (row?.pinned == true) "Unpin" else "Pin") }
        // The caller computes the flag; the card only shows the label.
        if (modified) {
            Text(
                "Modified by you",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A non-null conflict text turns on both resolution buttons together. A null conflict
        // hides them both.
        if (conflict != null) {
            Text(
                "Upstream changed: $conflict",
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onKeepMine) { Text("Keep my version") }
            TextButton(onClick = onTakeUpstream) { Text("Take upstream version") }
        }
        TextButton(onClick = onExport) { Text("Export") }
        TextButton(onClick = onFork) { Text("Fork as new app") }
        TextButton(onClick = onResetOverlay) { Text("Reset overlay") }
        // Debug builds only, and only for installed apps.
        if (BuildConfig.DEBUG && row != null) {
            TextButton(onClick = onResetGrants) { Text("Reset grants") }
        }
        TextButton(onClick = onRollback) { Text("Roll back to last working") }
        TextButton(onClick = onDelete) { Text("Delete project") }
    }
}

/**
 * Shared header style so section titles match across the dashboard.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onBackground,
    )
}

@Composable
internal fun ActivityLog(repo: AppRepository, apps: List<WebAppEntity>) {
    // The initial empty list means the summary reads "No granted bridge calls…" and no rows appear
    // until the flow first emits.
    val log by repo.observeLog().collectAsState(initial = emptyList())
    // App names for the log rows, keyed by app id.
    val names = remember(apps) { apps.associate { it.id to it.name } }
    // A summary sentence on top, then every row.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Activity",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            summarizeLog(log, names),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Rows appear in the order observeLog emits them; nothing here sorts them.
        log.forEach { LogRow(it, names) }
    }
}

/** One sentence per app and capability for the granted bridge calls of
 *  the last 24 hours. Denials stay out: the rows below show every outcome. */
private fun summarizeLog(log: List<UsageLogEntity>, names: Map<String, String>): String {
    // The window is 86,400,000 ms back from the moment of this call, so it rolls with each
    // recomposition rather than starting at midnight.
    val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
    // The outcome must equal "ok" exactly; any other outcome string is left out of the summary.
    val recent = log.filter { it.timestamp >= cutoff && it.outcome == "ok" }
    if (recent.isEmpty()) return "No granted bridge calls in the last 24 hours."
    // groupBy keeps first-seen order. For example, three "ok" rows for app a1 with "contacts.read"
    // plus one for a1 with "location" give two lines.
    return recent.groupBy { it.webAppId to it.capability }.entries
        .joinToString("\n") { (key, rows) ->
            val (appId, capability) = key
            // Falls back from the mapped name to the raw id, then to "an app" when the id is null.
            val name = appId?.let { names[it] } ?: appId ?: "an app"
            // The capability's suffix picks the past-tense verb.
            val verb = when {
                // For example, "contacts.read" from an app named Notes with 3 rows gives "Read
                // contacts read from Notes 3 times today".
                capability.endsWith(".read") || capability == "location" -> "Read"
                capability.endsWith(".write") || capability.endsWith(".send") -> "Changed"
                capability.endsWith(".place") -> "Placed calls with"
                else -> "Used"
            }
            "$verb ${capability.replace('.', ' ')} from $name ${rows.size} times today"
        }
}

@Composable
private fun LogRow(row: UsageLogEntity, names: Map<String, String>) {
    // Built on each call and formats in the device's default time zone, so the same entry can show
    // different clock times on different devices.
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // Rows without an app id show as "none".
    val name = row.webAppId?.let { names[it] } ?: row.webAppId ?: "none"
    // Granted calls show the bridge method when there is one, with the
    // capability alongside; other outcomes say what happened to the call.
    val summary = when (row.outcome) {
        "ok" -> row.method?.takeIf { it.isNotBlank() }?.let { "$it (${row.capability})" }
            ?: "used ${row.capability}"

        else -> "${row.capability} was ${row.outcome.replace('_', ' ')}"
    }
    // Two spaces separate the fields. For example, outcome "not_granted" for "camera" ends the
    // line with "camera was not granted".
    Text(
        "${fmt.format(Date(row.timestamp))}  $name  $summary",
        style = MaterialTheme.typography.bodySmall,
    )
}
