package app.deft.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.config.DeftConfig
import app.deft.data.AppRepository
import app.deft.data.GrantEntity
import app.deft.data.WebAppEntity
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

import kotlinx.coroutines.CoroutineScope

/**
 * Renders the dashboard body from state handles the caller owns; it only reads them and hands them
 * to the row items, which write dialogs, messages and lists back through them.
 */
internal class DashboardBody(
    private val apps: State<List<WebAppEntity>>,
    private val grantsByApp: Map<String, List<GrantEntity>>,
    private val activity: DashboardActivity,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val store: MyAppsStore,
    private val appsBySlug: Map<String, WebAppEntity>,
    private val config: DeftConfig,
    private val message: MutableState<String?>,
    private val tab: MutableIntState,
    private val removeWorkspace: MutableState<WebAppEntity?>,
    private val uninstallTarget: MutableState<WebAppEntity?>,
    private val disk: MutableState<List<ProjectInfo>>,
    private val overlayCards: MutableState<Map<String, OverlayCard>>,
    private val deleteProject: MutableState<ProjectInfo?>,
    private val overlayTick: MutableIntState,
) {
    /**
     * As an operator, an instance can be called like a composable function, as content(pad).
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Column(
            modifier = Modifier.padding(pad).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null message takes no space; any other value shows as a line above the tabs.
            message.value?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            ScrollableTabRow(
                selectedTabIndex = tab.intValue,
                edgePadding = 16.dp,
                indicator = { tabPositions -> DashboardTabIndicator(tabPositions, tab) },
                tabs = { DashboardTabs(tab) },
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Tab 0 lists apps, 1 projects on disk and 2 config; every other index, not only
                // 3, falls through to the footer.
                when (tab.intValue) {
                    0 -> {
                        // The groups are rebuilt from apps on every pass, so a change to the app
                        // list moves rows between sections.
                        val groups = DashboardAppGroups.of(apps.value)

                        if (groups.mine.isNotEmpty()) {
                            item(key = "h-mine") { MineHeader() }
                            // All three app sections share one LazyColumn, and Compose throws on a
                            // duplicate key, so an id may appear in only one group.
                            items(groups.mine, key = { it.id }) { app ->
                                MineAppItem(
                                    a = app,
                                    grantsByApp = grantsByApp,
                                    activity = activity,
                                    scope = scope,
                                    repository = repository,
                                    removeWorkspace = removeWorkspace,
                                )
                            }
                        }

                        if (groups.installed.isNotEmpty()) {
                            item(key = "h-installed") { InstalledHeader() }
                            items(groups.installed, key = { it.id }) { app ->
                                InstalledAppItem(
                                    a = app,
                                    grantsByApp = grantsByApp,
                                    activity = activity,
                                    scope = scope,
                                    repository = repository,
                                    uninstallTarget = uninstallTarget,
                                )
                            }
                        }

                        // The bundled section header is always shown, with a placeholder when empty.
                        item(key = "h-bundled") { BundledHeader() }
                        // The placeholder has no key; it is the only unkeyed item in this tab, so
                        // it cannot clash.
                        if (groups.bundled.isEmpty()) {
                            item { EmptyBundled() }
                        }
                        items(groups.bundled, key = { it.id }) { app ->
                            BundledAppItem(
                                a = app,
                                grantsByApp = grantsByApp,
                                activity = activity,
                                scope = scope,
                                repository = repository,
                                uninstallTarget = uninstallTarget,
                                store = store,
                                disk = disk,
                            )
                        }
                    }
                    1 -> {
                        // The disk header is always shown, even when no project is found.
                        item { DiskHeader(activity) }
                        if (disk.value.isEmpty()) {
                            item { EmptyDisk() }
                        }
                        // Project rows are keyed by slug, so two projects with the same slug would
                        // throw.
                        items(disk.value, key = { it.slug }) { p ->
                            ProjectItem(
                                p = p,
                                appsBySlug = appsBySlug,
                                activity = activity,
                                scope = scope,
                                repository = repository,
                                store = store,
                                overlayCards = overlayCards,
                                grantsByApp = grantsByApp,
                                removeWorkspace = removeWorkspace,
                                deleteProject = deleteProject,
                                disk = disk,
                                overlayTick = overlayTick,
                            )
                        }
                    }
                    2 -> item { ConfigNotice(config) }
                    else -> {
                        item { FooterNotice(activity) }
                        item {
                            FooterActions(
                                repository = repository,
                                apps = apps,
                            )
                        }
                    }
                }
            }
        }
    }
}
