package app.deft.ui.special

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.deft.catalog.Capability
import app.deft.data.AppRepository

/**
 * Content of the special-capability grant screen: tracks the current [Step], a note and a busy flag,
 * and shows them on a surface.
 */
@Composable
fun SpecialGrantContent(
    activity: SpecialGrantActivity,
    repository: AppRepository,
    webAppId: String,
    cap: Capability,
    systemOnly: Boolean,
    fromApp: Boolean,
) {
    val step = remember { mutableStateOf<Step>(Step.Loading) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the flow starts once while this content stays composed, and each state it
    // reports replaces step.
    LaunchedEffect(Unit) {
        refreshStep(activity, repository, webAppId, cap, systemOnly, step)
    }

    // Re-run whenever the activity's resume tick changes.
    val tick = activity.resumeTick.intValue
    LaunchedEffect(tick) {
        // Only a System step is re-checked; otherwise the previous note is kept.
        activity.watchSystemAccess(step, note)
    }

    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        SpecialGrantContent(fromApp, activity, scope, repository, step, note, busy).Content()
    }
}
