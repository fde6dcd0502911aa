package app.deft.ui.special

import androidx.compose.runtime.MutableState

/**
 * Allow, then react to the outcome: finish when done, show the
 * outcome's message, ask again under the held name, or move on to
 * system access. Busy is cleared in every case.
 */
internal suspend fun SpecialGrantActivity.allowAndReact(
    step: Step.Ask,
    busyState: MutableState<Boolean>,
    noteState: MutableState<String?>,
    stepState: MutableState<Step>,
) {
    // Each branch clears busy first, so busy never stays set whatever allow returns.
    when (val outcome = allow(step)) {
        AllowOutcome.Done -> {
            busyState.value = false
            finish()
        }
        is AllowOutcome.Message -> {
            busyState.value = false
            noteState.value = outcome.text
        }
        is AllowOutcome.Held -> {
            busyState.value = false
            // Same app and cap; only the name changes, so the ask is shown again under the held
            // name.
            stepState.value = step.copy(heldBy = outcome.name)
        }
        is AllowOutcome.NeedsSystem -> {
            busyState.value = false
            // The new step carries the stage allow reported; watchSystemAccess re-checks it only
            // once that stage is OPENED.
            stepState.value =
                Step.System(step.app, step.cap, outcome.access, outcome.stage)
        }
    }
}
