/*
 * Renders the dashboard by turning the repository's app and grant flows into Compose state and
 * passing that state, with setter callbacks, into the scaffold built by dashboardContent. Three
 * nullable holders (toUninstall, toRemoveWorkspace, toDeleteProject) decide which confirmation
 * dialogs appear: row callbacks set them, and confirming clears them before launching the work on
 * the composition's coroutine scope. Two effects keep the on-disk project list and the overlay
 * cards current. applyGrant separately persists a grant, logs any audit message and clears WebView
 * geolocation permissions on denial.
 */
package app.deft.ui.dashboard

import android.webkit.GeolocationPermissions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import app.deft.special.SpecialReview
import app.deft.ui.theme.LocalDeftConfig
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ProjectInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The dashboard screen: tab shell, dialogs, and app-scoped effects. */
internal class DashboardContent(
    private val repo: AppRepository,
    private val activity: DashboardActivity,
    private val myApps: MyAppsStore,
    private val initialTab: Int
) {

    /**
     * Composes the dashboard scaffold and the confirmation dialogs for
     * uninstalling apps, removing workspaces and deleting projects.
     */
    @Composable
    operator fun invoke() {
        // The empty initial value lets the first frame render before either flow emits, so every
        // consumer must cope with an empty app list.
        val apps by repo.observeApps().collectAsState(initial = emptyList())
        val grants by repo.observeGrants().collectAsState(initial = emptyList())
        val config = LocalDeftConfig.current
        val banner by activity.banner
        // Keyed on grants, so the grouping is rebuilt only when the grant list itself changes.
        val grantsByApp = remember(grants) { grants.groupBy { it.webAppId } }
        // Apps without a workspaceSlug are dropped, and if two apps share a slug, toMap keeps the
        // later one.
        val bySlug = remember(apps) { apps.mapNotNull { a -> a.workspaceSlug?.let { it to a } }.toMap() }
        val scope = rememberCoroutineScope()
        // Unkeyed remember, so initialTab seeds the tab only on first composition and later tab
        // changes survive recomposition.
        var tab by remember { mutableIntStateOf(initialTab) }
        var toUninstall by remember { mutableStateOf<WebAppEntity?>(null) }
        var toRemoveWorkspace by remember { mutableStateOf<WebAppEntity?>(null) }
        var toDeleteProject by remember { mutableStateOf<ProjectInfo?>(null) }
        var disk by remember { mutableStateOf<List<ProjectInfo>>(emptyList()) }
        // Bumping this counter through onOverlayTickChange restarts the card effect even when the
        // project list and slug map are unchanged.
        var overlayTick by remember { mutableIntStateOf(0) }
        var overlayCards by remember { mutableStateOf<Map<String, OverlayCard>>(emptyMap()) }

        // Restarts whenever apps or tab change, but reloads only on the My_apps_Tab; on other tabs
        // disk keeps its last loaded list.
        LaunchedEffect(apps, tab) {
            if (tab == My_apps_Tab) {
                disk = withContext(Dispatchers.IO) { myApps.listProjects() }
            }
        }

        // Cards are only added or replaced, never removed: with disk [a, b] and only a registered
        // in bySlug, just a's card is rewritten and any older card for b stays in the map.
        LaunchedEffect(disk, overlayTick, bySlug) {
            for (projectInfo in disk) {
                val slug = projectInfo.slug
                bySlug[slug]?.let { overlayCards = overlayCards + (slug to buildOverlayCard(it, activity)) }
            }
        }

        val topBgColor = MaterialTheme.colorScheme.background
        Scaffold(
            topBar = dashboardTopBar(activity),
            containerColor = topBgColor,
            content = dashboardContent(
                apps = apps,
                grantsByApp = grantsByApp,
                activity = activity,
                scope = scope,
                repo = repo,
                myApps = myApps,
                bySlug = bySlug,
                config = config,
                banner = banner,
                tab = tab,
                onTabChange = { tab = it },
                toRemoveWorkspace = { toRemoveWorkspace = it },
                toUninstall = { toUninstall = it },
                disk = disk,
                onDiskChange = { disk = it },
                overlayCards = overlayCards,
                onOverlayCardsChange = { overlayCards = it },
                deleteProject = { toDeleteProject = it },
                overlayTick = overlayTick,
                onOverlayTickChange = { overlayTick = it },
            ),
        )

        toUninstall?.let { app ->
            val dialogBodyText =
                "Remove ${app.origin} from the launcher. Grants, cache, and alarms for this origin go with it."
            // Keyed on app, scope and repo so the lambda never captures a stale entity from an
            // earlier dialog.
            val onUninstallConfirm: () -> Unit = remember(app, scope, repo) {
                {
                    val appId = app.id
                    // Clearing the holder first hides the dialog at once; the coroutine works from
                    // the copied id rather than the state.
                    toUninstall = null
                    scope.launch(block = uninstallWebApp(repo, appId))
                }
            }
            // No keys are needed because the lambda only writes the same remembered state.
            val onUninstallDismiss = remember { { toUninstall = null } }
            ConfirmActionDialog(
                title = "Uninstall ${app.name}?",
                body = dialogBodyText,
                confirmLabel = "Uninstall",
                onConfirm = onUninstallConfirm,
                onDismiss = onUninstallDismiss,
            )
        }

        toRemoveWorkspace?.let { w ->
            val removeOnConfirm: () -> Unit = remember(w, scope, repo) {
                {
                    val wId = w.id
                    toRemoveWorkspace = null
                    scope.launch(block = removeWebApp(repo, wId))
                }
            }
            val removeOnDismiss = remember { { toRemoveWorkspace = null } }
            ConfirmActionDialog(
                title = "Remove ${w.name} from launcher?",
                body = "The project folder stays on disk in private storage.",
                confirmLabel = "Remove",
                onConfirm = removeOnConfirm,
                onDismiss = removeOnDismiss,
            )
        }

        toDeleteProject?.let { proj ->
            val deleteProjectOnConfirm: () -> Unit = remember(proj, apps, scope, myApps, repo) {
                {
                    val slug = proj.slug
                    // Null when no registered app uses this slug, and deleteProjectTask then
                    // receives null; apps is a remember key so the lookup sees the current list.
                    val entity = apps.firstOrNull { a -> a.workspaceSlug == slug }
                    toDeleteProject = null
                    // The trailing callback lets the task write its refreshed project list back
                    // into disk.
                    scope.launch(block = deleteProjectTask(entity, repo, myApps, slug) { disk = it })
                }
            }
            val deleteProjectOnDismiss = remember { { toDeleteProject = null } }
            ConfirmActionDialog(
                title = "Delete ${proj.name}?",
                body = "Permanently delete ${proj.dir.path} and unregister it from the launcher.",
                confirmLabel = "Delete",
                onConfirm = deleteProjectOnConfirm,
                onDismiss = deleteProjectOnDismiss,
            )
        }
    }
}

/** Stores a grant the user picked on the dashboard; rows reach it through [DashboardOnCreate]. */
internal fun applyGrant(scope: CoroutineScope, repo: AppRepository, app: WebAppEntity, cap: Capability, level: GrantLevel) {
    // The grant write, audit log and cache clear run in this order inside one coroutine.
    scope.launch {
        repo.setGrant(app.id, cap, level)
        // A null message from dashboardAudit means nothing is logged, so only combinations it
        // reports reach the "special" log.
        SpecialReview.dashboardAudit(cap, level)?.let { message ->
            repo.log(app.id, "special", cap.id, null, message)
        }
        // Clear WebView's geolocation permission cache when location is denied.
        if (cap == Capability.LOCATION && level == GrantLevel.DENIED) {
            GeolocationPermissions.getInstance().clear(app.origin)
        }
    }
}
