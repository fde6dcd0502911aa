package app.deft.ui.dashboard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.config.DeftConfig
import app.deft.data.AppRepository
import app.deft.data.GrantEntity
import app.deft.data.WebAppEntity
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo

import kotlinx.coroutines.CoroutineScope

/** The tab that lists the project folders on disk (the Workspaces tab). */
internal const val My_apps_Tab = 1

/** The grant write that [ApplyGrantAction] reaches from every app row. */
internal object DashboardOnCreate {
    fun invokeApplyGrant(scope: CoroutineScope, repo: AppRepository, app: WebAppEntity, cap: Capability, level: GrantLevel) =
        applyGrant(scope, repo, app, cap, level)
}

internal fun dashboardTopBar(activity: DashboardActivity): @Composable () -> Unit = { DashboardTopAppBar(activity) }

/**
 * The scaffold body: hands the scaffold's values to [DashboardBody] as state handles whose writes go
 * back through the scaffold's setters.
 */
internal fun dashboardContent(
    apps: List<WebAppEntity>,
    grantsByApp: Map<String, List<GrantEntity>>,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repo: AppRepository,
    myApps: MyAppsStore,
    bySlug: Map<String, WebAppEntity>,
    config: DeftConfig,
    banner: String?,
    tab: Int,
    onTabChange: (Int) -> Unit,
    toRemoveWorkspace: (WebAppEntity?) -> Unit,
    toUninstall: (WebAppEntity?) -> Unit,
    disk: List<ProjectInfo>,
    onDiskChange: (List<ProjectInfo>) -> Unit,
    overlayCards: Map<String, OverlayCard>,
    onOverlayCardsChange: (Map<String, OverlayCard>) -> Unit,
    deleteProject: (ProjectInfo?) -> Unit,
    overlayTick: Int,
    onOverlayTickChange: (Int) -> Unit,
): @Composable (PaddingValues) -> Unit = { pad ->
    DashboardBody(
        apps = mutableStateOf(apps),
        grantsByApp = grantsByApp,
        activity = activity,
        scope = scope,
        repository = repo,
        store = myApps,
        appsBySlug = bySlug,
        config = config,
        message = Handle(banner) { activity.banner.value = it },
        tab = IntHandle(tab, onTabChange),
        removeWorkspace = Handle(null, toRemoveWorkspace),
        uninstallTarget = Handle(null, toUninstall),
        disk = Handle(disk, onDiskChange),
        overlayCards = Handle(overlayCards, onOverlayCardsChange),
        deleteProject = Handle(null, deleteProject),
        overlayTick = IntHandle(overlayTick, onOverlayTickChange),
    )(pad)
}

/** A state handle over a value the scaffold holds; writes go to [set]. */
private class Handle<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(v) = set(v)

    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

private class IntHandle(private val current: Int, private val set: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = current
        set(v) = set(v)

    override fun component1(): Int = current
    override fun component2(): (Int) -> Unit = set
}

/** The overlay card of one registered workspace app. */
internal fun buildOverlayCard(row: WebAppEntity, activity: DashboardActivity): OverlayCard {
    val slug = requireNotNull(row.workspaceSlug)
    val proj = ProjectInfo(slug, row.name, DeftApp.instance.myApps.projectDir(slug))
    return buildOverlayCards(listOf(proj), activity, mapOf(slug to row)).getValue(slug)
}

internal fun uninstallWebApp(repo: AppRepository, appId: String): suspend CoroutineScope.() -> Unit =
    { uninstallApp(repo, appId) }

/** Removes the app row only; the project folder stays on disk. */
internal fun removeWebApp(repo: AppRepository, appId: String): suspend CoroutineScope.() -> Unit =
    { uninstallApp(repo, appId) }

internal fun deleteProjectTask(
    row: WebAppEntity?,
    repo: AppRepository,
    myApps: MyAppsStore,
    slug: String,
    onDisk: (List<ProjectInfo>) -> Unit,
): suspend CoroutineScope.() -> Unit = { deleteProjectFully(row, repo, myApps, slug, Handle(emptyList(), onDisk)) }

internal fun loadProjects(myApps: MyAppsStore): List<ProjectInfo> = myApps.listProjects()

/** Registers the copied project as a workspace app and refreshes the project list. */
internal suspend fun copyAppJob(
    repo: AppRepository,
    dest: String,
    myApps: MyAppsStore,
    disk: MutableState<List<ProjectInfo>>,
) = EnsureWorkspaceCoroutine(repo, dest, myApps, disk)()
