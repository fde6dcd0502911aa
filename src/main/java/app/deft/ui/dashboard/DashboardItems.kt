package app.deft.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.config.DeftConfig
import app.deft.data.AppRepository
import app.deft.data.GrantEntity
import app.deft.data.WebAppEntity
import app.deft.data.declaredCapabilities
import app.deft.workspace.MyAppsStore
import app.deft.workspace.OverlayStore
import app.deft.workspace.ProjectInfo

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DashboardTabIndicator(tabPositions: List<TabPosition>, tab: MutableIntState) {
    TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[tab.intValue]))
}

@Composable
internal fun DashboardTabs(tab: MutableIntState) {
    DashboardActivity.TABS.forEachIndexed { i, title ->
        Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(title) })
    }
}

@Composable
internal fun MineHeader() = SectionTitle("My apps")

@Composable
internal fun InstalledHeader() = SectionTitle("Installed")

@Composable
internal fun BundledHeader() = SectionTitle("Bundled")

@Composable
internal fun EmptyBundled() = Text("No bundled apps.", style = MaterialTheme.typography.bodySmall)

@Composable
internal fun EmptyDisk() =
    Text("No projects yet. Ask the agent for an app, or import a ZIP.", style = MaterialTheme.typography.bodySmall)

@Composable
internal fun LazyItemScope.DiskHeader(activity: DashboardActivity) {
    Column {
        SectionTitle("Projects")
        Row { ImportButtons(activity) }
    }
}

@Composable
internal fun ConfigNotice(config: DeftConfig) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Settings are TOML files in the app's config folder; a save applies at once.",
            style = MaterialTheme.typography.bodySmall,
        )
        DashboardConfigTab(config)
    }
}

@Composable
internal fun FooterNotice(activity: DashboardActivity) {
    Text(
        "${activity.applicationInfo.loadLabel(activity.packageManager)} logs every bridge call on this device.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun FooterActions(repository: AppRepository, apps: State<List<WebAppEntity>>) =
    ActivityLog(repository, apps.value)

@Composable
internal fun MineAppItem(
    a: WebAppEntity,
    grantsByApp: Map<String, List<GrantEntity>>,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repository: AppRepository,
    removeWorkspace: MutableState<WebAppEntity?>,
) {
    InstalledAppCard(
        row = a,
        grants = grantsByApp[a.id].orEmpty(),
        onOpen = OpenAppAction(activity, a),
        onGrant = ApplyGrantAction(a, scope, repository),
        onClearFolder = ClearTreeUriClick(scope, repository, a),
        onRemove = RemoveWorkspaceSetter(a, removeWorkspace),
        removeLabel = "Remove from launcher",
    )
}

@Composable
internal fun InstalledAppItem(
    a: WebAppEntity,
    grantsByApp: Map<String, List<GrantEntity>>,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repository: AppRepository,
    uninstallTarget: MutableState<WebAppEntity?>,
) {
    InstalledAppCard(
        row = a,
        grants = grantsByApp[a.id].orEmpty(),
        onOpen = OpenAppAction(activity, a),
        onGrant = ApplyGrantAction(a, scope, repository),
        onClearFolder = ClearTreeUriClick(scope, repository, a),
        onRemove = UninstallTargetSetter(a, uninstallTarget),
        removeLabel = "Uninstall",
    )
}

@Composable
internal fun BundledAppItem(
    a: WebAppEntity,
    grantsByApp: Map<String, List<GrantEntity>>,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repository: AppRepository,
    uninstallTarget: MutableState<WebAppEntity?>,
    store: MyAppsStore,
    disk: MutableState<List<ProjectInfo>>,
) {
    Column {
        InstalledAppItem(a, grantsByApp, activity, scope, repository, uninstallTarget)
        CopyAppButton(a, store, activity, scope, repository, disk)
    }
}

@Composable
internal fun ProjectItem(
    p: ProjectInfo,
    appsBySlug: Map<String, WebAppEntity>,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repository: AppRepository,
    store: MyAppsStore,
    overlayCards: MutableState<Map<String, OverlayCard>>,
    grantsByApp: Map<String, List<GrantEntity>>,
    removeWorkspace: MutableState<WebAppEntity?>,
    deleteProject: MutableState<ProjectInfo?>,
    disk: MutableState<List<ProjectInfo>>,
    overlayTick: MutableIntState,
) {
    val row = appsBySlug[p.slug]
    val card = overlayCards.value[p.slug]
    // The overlay is keyed as in buildOverlayCards: the row's id, else the slug's app id.
    val overlayId = row?.id ?: MyAppsStore.webAppId(p.slug)
    val overlayDir = OverlayStore.dir(activity, overlayId)
    WorkspaceCard(
        proj = p,
        row = row,
        grants = row?.let { grantsByApp[it.id] }.orEmpty(),
        onOpen = OpenWorkspaceClick(activity, p),
        onPin = PinClick(scope, repository, p, row),
        onGrant = ApplyGrantAction(row, scope, repository),
        onClearFolder = { row?.let { ClearTreeUriClick(scope, repository, it)() } },
        onRemove = RemoveWorkspaceClick(row, removeWorkspace),
        onDelete = DeleteProjectClick(p, deleteProject),
        onExport = ExportClick(activity, p),
        onFork = {
            activity.work {
                val dest = store.fork(p.slug, overlayId)
                EnsureWorkspaceCoroutine(repository, dest, store, disk)()
                "Forked as $dest"
            }
        },
        onResetOverlay = ResetOverlayAction(activity, store, row, p, overlayTick),
        onResetGrants = ResetGrantsAction(row, activity, repository),
        onRollback = RollbackAction(activity, store, p),
        modified = card?.modified == true,
        conflict = card?.conflict,
        onKeepMine = KeepMineClick(card, activity, p, overlayDir, overlayTick),
        onTakeUpstream = TakeUpstreamClick(card, activity, overlayDir, overlayTick),
    )
}

/** An app row: its origin, a level per capability, and its actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InstalledAppCard(
    row: WebAppEntity,
    grants: List<GrantEntity>,
    onOpen: () -> Unit,
    onGrant: (Capability, GrantLevel) -> Unit,
    onClearFolder: () -> Unit,
    onRemove: () -> Unit,
    removeLabel: String,
) {
    // No row means denied.
    val levels = grants.associate { g -> g.capability to GrantLevel.entries.firstOrNull { it.name == g.level } }
    val caps = (row.declaredCapabilities() + grants.mapNotNull { Capability.fromId(it.capability) }).distinct()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(row.name, style = MaterialTheme.typography.titleMedium)
        Text(row.origin, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        caps.forEach { cap ->
            val current = levels[cap.id] ?: GrantLevel.DENIED
            Text(cap.title, style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GrantLevel.entries.forEach { level ->
                    FilterChip(
                        selected = current == level,
                        onClick = { onGrant(cap, level) },
                        label = { Text(level.name.lowercase().replace('_', ' ')) },
                    )
                }
            }
        }
        if (row.filesTreeUri != null) {
            TextButton(onClick = onClearFolder) { Text("Forget folder") }
        }
        Row {
            TextButton(onClick = onOpen) { Text("Open") }
            TextButton(onClick = onRemove) { Text(removeLabel) }
        }
    }
}

@Composable
internal fun ConfirmActionDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
