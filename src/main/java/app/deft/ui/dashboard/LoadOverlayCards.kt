package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState
import app.deft.data.WebAppEntity
import app.deft.workspace.ProjectInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Computes the overlay state of every on-disk project on `Dispatchers.IO`
 * and stores the result in [overlayCards].
 */
suspend fun loadOverlayCards(
    appsBySlug: Map<String, WebAppEntity>,
    disk: MutableState<List<ProjectInfo>>,
    activity: DashboardActivity,
    overlayCards: MutableState<Map<String, OverlayCard>>,
) {
    // Read the state before switching to IO, so the background work uses one fixed snapshot.
    val projects = disk.value
    val rows = appsBySlug
    val cards: Map<String, OverlayCard> = withContext(Dispatchers.IO) {
        buildOverlayCards(projects, activity, rows)
    }
    // Assigned after withContext returns, back on the caller's context.
    overlayCards.value = cards
}
