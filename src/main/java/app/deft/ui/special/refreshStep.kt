package app.deft.ui.special

import androidx.compose.runtime.MutableState
import app.deft.catalog.Capability
import app.deft.data.AppRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Build the step on IO; with nothing to show the activity closes, otherwise the
// title and the step state are updated.
internal suspend fun refreshStep(
    activity: SpecialGrantActivity,
    repository: AppRepository,
    webAppId: String,
    cap: Capability,
    systemOnly: Boolean,
    step: MutableState<Step>,
) {
    // loadStep runs on IO, so SpecialAccessFlow.beginSystem also runs there.
    val rebuilt = withContext(Dispatchers.IO) { loadStep(repository, webAppId, cap, systemOnly, activity) }
    // The title is set before the state; a null step closes without touching either.
    if (rebuilt == null) activity.finish() else { activity.title = rebuilt.app?.name; step.value = rebuilt }
}
