package app.deft.ui.special

import androidx.compose.runtime.MutableState

import app.deft.ime.DeftInputMethodService
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

import kotlinx.coroutines.delay

/**
 * Re-checks a system access step once the user is back from Settings.
 * Done → finish(). If Deft's keyboard is enabled, ask the user to choose
 * it and show the keyboard picker once. Otherwise say the access is still
 * off, with a hint on where to turn it on.
 */
internal suspend fun SpecialGrantActivity.watchSystemAccess(
    stepState: MutableState<Step>,
    noteState: MutableState<String?>,
) {
    // Only a system step is re-checked; any other step leaves both states untouched.
    val s = (stepState.value as? Step.System) ?: return
    // Runs only after Settings was opened for this step, so a step not yet opened is not
    // re-checked.
    if (s.stage != SpecialAccessFlow.Stage.OPENED) return

    // Read fresh on each return, since the user may have changed it in Settings.
    val granted = s.access.isGranted(this)
    // Anything but DONE keeps the step open and only updates the note.
    when (SpecialAccessFlow.resumed(s.stage, granted)) {
        SpecialAccessFlow.Stage.DONE -> finish()
        else ->
            if (s.access == SystemAccess.IME && DeftInputMethodService.isEnabled(this)) {
                // Enabled is not the same as chosen: show the keyboard
                // picker so the user can pick Deft.
                noteState.value =
                    "Deft's keyboard is on. Now choose it as your keyboard: tap Choose keyboard, then pick Deft in the list."
                // The flag lets the picker open once, however often this runs.
                if (!keyboardPickerShown) {
                    keyboardPickerShown = true
                    // Let the note paint before the system dialog
                    // takes over.
                    delay(400)
                    showKeyboardPicker()
                }
            } else {
                val label = s.access.label
                val app = s.app.name
                // The hint depends only on the access kind; with no listed kind and no role it is
                // empty, so the note ends after the main sentence.
                val reason = when (s.access) {
                    SystemAccess.BACKGROUND_LOCATION ->
                        " In app settings, open Permissions, then Location."
                    SystemAccess.ACCESSIBILITY ->
                        " If the switch is greyed out, open app settings, tap the menu at the top right, choose \"Allow restricted settings\", then try again."
                    SystemAccess.ROLE_ASSISTANT ->
                        " Open default apps, then Digital assistant app, and choose Deft. If it is not listed there, this phone does not let Deft be the assistant."
                    SystemAccess.IME ->
                        " In keyboard settings, open the list of keyboards (On-screen keyboard or Manage keyboards) and turn on Deft."
                    SystemAccess.WALLPAPER ->
                        " On Android's preview screen, tap the button to set the wallpaper, then choose the home screen (or home and lock screen). Tap Try again to open it once more."
                    SystemAccess.PAYMENT_DEFAULT ->
                        " Open payment settings and choose Deft under Contactless payments (on some phones: Connections, NFC, Contactless payments)."
                    else ->
                        // Access backed by a role can also be set in
                        // the default apps settings.
                        if (s.access.role != null) " You can also choose Deft in Android's default apps settings." else ""
                }
                noteState.value =
                    "$label is still off for Deft. $app has the permission, but it cannot work until you turn it on.$reason"
            }
    }
}
