/*
 * Renders the special-access grant page from three Compose states that the caller passes in. step
 * picks which body shows, note holds a message shown with it, and busy is passed to the ask step
 * while work runs. Button handlers write these states directly or pass them to suspend calls on
 * the activity, which are launched on scope and may change the page later. Writing step.value
 * recomposes Content into the matching branch; for example, onOpen stores the stage returned by
 * SpecialAccessFlow.open before it tries to open the system screen.
 */
package app.deft.ui.special

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.data.AppRepository
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The page body: a loading line, the ask step, or a system step.
internal class SpecialGrantContent(
    private val fromApp: Boolean,
    private val activity: SpecialGrantActivity,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val step: MutableState<Step>,
    private val note: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Content reads step, note and busy through .value, so a change to any of them recomposes it.
     */
    @Composable
    fun Content() {
        // The column scrolls, so a body taller than the screen can still be reached, and its
        // children are spaced 12dp apart.
        Column(
            modifier = Modifier
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // current is captured once per composition, so each handler built below acts on the
            // step that was shown when the handler was created.
            when (val current = step.value) {
                // This branch has no buttons, so the page leaves Loading only when other code sets
                // step.value.
                Step.Loading -> Text("Loading…", style = MaterialTheme.typography.bodyMedium)
                is Step.Ask -> AskStep(
                    s = current,
                    fromApp = fromApp,
                    note = note.value,
                    busy = busy.value,
                    onClose = { activity.finish() },
                    onDontAsk = {
                        busy.value = true
                        scope.launch { activity.denyAndFinish(repository, current) }
                    },
                    onAllow = {
                        busy.value = true
                        note.value = null
                        scope.launch { activity.allowAndReact(current, busy, note, step) }
                    },
                )
                is Step.System -> SystemStep(
                    s = current,
                    fromApp = fromApp,
                    note = note.value,
                    onOpen = {
                        step.value = current.copy(stage = SpecialAccessFlow.open(current.stage))
                        if (!activity.openSystemStep(current.access)) {
                            // The step cannot happen on this phone: say so.
                            note.value = if (current.access.asksInPlace) {
                                "This phone does not let Deft be its " +
                                    "${current.access.label.lowercase()}. " +
                                    "${current.app.name} has the permission, " +
                                    "but it cannot work on this phone."
                            } else {
                                "This phone has no ${current.access.label} screen."
                            }
                        }
                    },
                    onDefaultApps = {
                        if (current.access == SystemAccess.IME) {
                            // Clearing the note first means that only a failure from this tap is
                            // shown.
                            note.value = null
                            // For the keyboard, the handler opens the same system screen as onOpen
                            // but does not move the flow to a new stage.
                            if (!activity.openSystemStep(current.access)) {
                                // A false result from openSystemStep means the phone has no screen
                                // to open.
                                note.value = "This phone has no keyboard settings screen."
                            }
                        } else if (current.access == SystemAccess.DEVICE_ADMIN ||
                            current.access == SystemAccess.WALLPAPER
                        ) {
                            // Device admin and wallpaper also skip SpecialAccessFlow and clear any
                            // earlier note.
                            note.value = null
                            if (!activity.openSystemStep(current.access)) {
                                note.value =
                                    "This phone has no ${current.access.label.lowercase()} screen."
                            }
                        } else if (!SpecialAccessFlow.start(activity, current.access)) {
                            // For any other access, SpecialAccessFlow.start opens the screen, and
                            // a false result is shown as a missing settings screen.
                            note.value = "This phone has no ${current.access.label} settings screen."
                        }
                    },
                    onAppSettings = {
                        // Opens the settings screen for background location.
                        val intent = SystemAccess.BACKGROUND_LOCATION.settingsIntent(activity)
                        runCatching { activity.startActivity(intent) }.onFailure {
                            // runCatching turns any exception from startActivity, such as no
                            // activity handling the intent, into this note so the app does not
                            // crash.
                            note.value = "This phone has no app settings screen."
                        }
                    },
                    onClose = { activity.finish() },
                )
            }
        }
    }
}
