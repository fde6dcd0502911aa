package app.deft.ui.special

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
    var step by remember { mutableStateOf<Step>(Step.Loading) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the flow starts once while this content stays composed, and each state it
    // reports replaces step.
    LaunchedEffect(Unit) {
        activity.flow(repository, webAppId, cap, systemOnly = systemOnly, onState = { step = it })
    }

    // Re-run whenever the activity's resume tick changes.
    val tick = activity.resumeTick.intValue
    LaunchedEffect(tick) {
        // Step is read when the effect starts. A note is set only for a System step; otherwise the
        // previous note is kept.
        val current = step
        if (current is Step.System) {
            note = activity.describe(current.access, current.stage)
        }
    }

    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        SpecialGrantBody(
            fromApp, activity, scope, repository,
            step, { step = it },
            note, { note = it },
            busy, { busy = it },
        )
    }
}
