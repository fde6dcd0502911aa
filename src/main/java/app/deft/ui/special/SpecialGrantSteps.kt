/*
 * Renders the two dialog steps for granting one app a special permission through Deft. AskStep
 * shows what the capability does, why the app wants it and its warning, then hands Cancel, Don't
 * ask again or Allow to the caller's callbacks. SystemStep shows the follow-up step, where the
 * user must finish inside Android's own screens. The current SpecialAccessFlow stage, the
 * SystemAccess kind and whether a note is present pick its text and buttons. Neither function
 * keeps any state; all progress lives in the Step and callbacks the caller passes in, and the two
 * private text builders only assemble strings.
 */
package app.deft.ui.special

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.deft.ime.DeftInputMethodService
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

/** How to unlock the accessibility switch when Android keeps it locked for sideloaded apps. */
private const val RESTRICTED_STEPS =
  "Android 13 and newer keeps the accessibility switch locked for apps not installed from the Play Store, until you allow restricted settings. Three steps:\n1. Tap Open app settings.\n2. Tap the menu (the three dots, top right) and choose Allow restricted settings.\n3. Come back here and tap Accessibility settings. This is shown only once."

/**
 * Picks one of three layouts. If the capability is not available, it shows only Close. If heldBy
 * names a holder, it shows only OK. Otherwise it shows the note, the screen-lock hint and the
 * action buttons. The busy flag disables buttons only in that last layout, and the note is shown
 * only there too.
 */
@Composable
internal fun AskStep(
  s: Step.Ask,
  fromApp: Boolean,
  note: String?,
  busy: Boolean,
  onClose: () -> Unit,
  onDontAsk: () -> Unit,
  onAllow: () -> Unit,
) {
  Text(
    if (fromApp) "${s.app.name} wants to use ${s.cap.title}" else "Special permission for ${s.app.name}",
    style = MaterialTheme.typography.titleMedium,
  )
  Text(
    s.app.origin,
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
  Text(s.cap.title, style = MaterialTheme.typography.titleSmall)
  Text(s.cap.description, style = MaterialTheme.typography.bodyMedium)
  Text("Why ${s.app.name} says it needs this", style = MaterialTheme.typography.labelLarge)
  Text(s.reason, style = MaterialTheme.typography.bodyMedium)
  Text(
    s.cap.warning,
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.error,
  )
  // Availability is checked before heldBy, so an unavailable capability never shows the holder
  // message, even when heldBy is set.
  if (!s.cap.available) {
    Text("Not available yet. Deft cannot do this yet.", style = MaterialTheme.typography.bodyMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      Button(onClick = onClose) { Text("Close") }
    }
  } else if (s.heldBy != null) {
    Text(
      "${s.heldBy} has this. Remove it there first.",
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.error,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      Button(onClick = onClose) { Text("OK") }
    }
  } else {
    note?.let {
      Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
    }
    Text(
      "Allow asks for your screen lock. You can remove it any time from the app's card.",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
      // Only an app's own request can be silenced for later.
      if (fromApp) {
        TextButton(onClick = onDontAsk, enabled = !busy) { Text("Don't ask again") }
      }
      Button(onClick = onAllow, enabled = !busy) { Text("Allow") }
    }
  }
}

/**
 * Body text and buttons depend on the stage and the access kind. A note adds a retry button only
 * after the stage is OPENED. Every button only forwards to a callback.
 */
@Composable
internal fun SystemStep(
  s: Step.System,
  fromApp: Boolean,
  note: String?,
  onOpen: () -> Unit,
  onDefaultApps: () -> Unit,
  onAppSettings: () -> Unit,
  onClose: () -> Unit,
) {
  val location = s.access == SystemAccess.BACKGROUND_LOCATION
  // Kinds with asksInPlace take the role path: their text comes from roleStepText, and their first
  // button reads Continue rather than Open Android settings.
  val role = s.access.asksInPlace
  val opened = s.stage == SpecialAccessFlow.Stage.OPENED
  Text(
    if (fromApp) "${s.app.name} wants to use ${s.cap.title}" else "One more step",
    style = MaterialTheme.typography.titleMedium,
  )
  if (fromApp) {
    Text("One more step", style = MaterialTheme.typography.titleSmall)
  }
  // The restricted-settings hint replaces the whole normal body. The early return keeps the text
  // and buttons below from being emitted on top of it. Its buttons lead to app settings and to
  // accessibility settings.
  if (s.stage == SpecialAccessFlow.Stage.RESTRICTED_HINT) {
    Text(RESTRICTED_STEPS, style = MaterialTheme.typography.bodyMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      TextButton(onClick = onClose) { Text("Later") }
      TextButton(onClick = onOpen) { Text("Accessibility settings") }
      Button(onClick = onAppSettings) { Text("Open app settings") }
    }
    return
  }
  // Branch order matters here: the role check comes first, so a kind that is both asksInPlace and
  // IME or location gets the role text.
  Text(
    when {
      role -> roleStepText(s)
      s.access == SystemAccess.IME -> imeStepText(s)
      location ->
        "Android asks for this on its own. If it asks about location first, allow it. Then choose \"Allow all the time\" for Deft. Only " +
          s.app.name + " gets this through Deft; other apps in the launcher do not."
      else ->
        "Android has its own switch for this. Turn on Deft under " + s.access.label + ". Only " +
          s.app.name + " gets this through Deft; other apps in the launcher do not."
    },
    style = MaterialTheme.typography.bodyMedium,
  )
  note?.let {
    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
  }
  // Before the stage is OPENED, the row has Later plus a button that opens the settings screen.
  // Once OPENED, Later becomes Done, and a second button appears only when a note is present. Its
  // target depends on the kind: roles and IME call onDefaultApps, while location and accessibility
  // call onAppSettings. For example, OPENED with IME and a note shows Done and a keyboard button.
  // OPENED with no note shows Done alone.
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
    TextButton(onClick = onClose) { Text(if (opened) "Done" else "Later") }
    if (!opened) {
      Button(onClick = onOpen) { Text(if (location || role) "Continue" else "Open Android settings") }
    } else if (role && note != null) {
      Button(onClick = onDefaultApps) {
        Text(
          when (s.access) {
            // Device admin and wallpaper call the same onDefaultApps callback as other roles, but
            // are labelled as a retry instead of a default-apps screen.
            SystemAccess.DEVICE_ADMIN, SystemAccess.WALLPAPER -> "Try again"
            SystemAccess.PAYMENT_DEFAULT -> "Open payment settings"
            else -> "Open default apps"
          },
        )
      }
    } else if (s.access == SystemAccess.IME && note != null) {
      // The label follows whether Deft's keyboard is enabled at this composition: if enabled, the
      // user only has to pick it; if not, they must first turn it on.
      val on = DeftInputMethodService.isEnabled(LocalContext.current)
      Button(onClick = onDefaultApps) { Text(if (on) "Choose keyboard" else "Open keyboard settings") }
    } else if ((location || s.access == SystemAccess.ACCESSIBILITY) && note != null) {
      Button(onClick = onAppSettings) { Text("Open app settings") }
    }
  }
}

/**
 * Explains both Android steps for the keyboard and names the password-field exception. The app
 * name appears twice, once in the privacy sentence and once in the exclusivity sentence.
 */
private fun imeStepText(s: Step.System): String =
  "Two steps in Android: turn on Deft's keyboard in keyboard settings, then choose it as your keyboard. Android warns that a keyboard can collect everything you type. With this keyboard that is true for " +
    s.app.name +
    ", except in password fields, where Deft shows its own simple keyboard instead. Only " +
    s.app.name +
    " gets this through Deft; other apps in the launcher do not. To undo it, remove the permission from the app's card here: Android then goes back to another keyboard. You can also switch keyboards any time with the keyboard button, or in Android Settings under Keyboard."

/**
 * Device admin, wallpaper and payment return a full text of their own, so they skip the
 * Default-apps tail at the end. Every other role builds its sentence and then falls through to
 * that tail. For example, ROLE_BROWSER yields the browser sentence, then " Only <name> gets
 * this…". An unlisted role uses its label in lower case, so a label "Home app" reads "make Deft
 * your home app".
 */
private fun roleStepText(s: Step.System): String {
  val what = when (s.access) {
    SystemAccess.ROLE_BROWSER ->
      "Android asks you to make Deft your default browser. Choose Deft. Web links you tap in other apps then go to " +
        s.app.name + "."
    SystemAccess.CALL_SCREENING ->
      "Android asks you to make Deft your caller ID and spam app. Choose Deft. Each incoming call then goes to " +
        s.app.name +
        " first, which can let it ring, ring silently or reject it; with no answer within 4 seconds it rings as usual."
    SystemAccess.ROLE_ASSISTANT ->
      "Make Deft your digital assistant app. Android may ask you, or you pick it under Default apps. Holding the Home button (or the assistant gesture) then opens " +
        s.app.name + "."
    SystemAccess.DEVICE_ADMIN ->
      return "Android asks you to activate Deft as a device admin app. It can only lock the screen: it cannot erase the phone or change your screen lock. Only " +
        s.app.name +
        " can use it through Deft. While it is on, Android will not uninstall Deft. To undo it, remove the permission from the app's card here, which turns it off, or turn it off in Android Settings under Security, Device admin apps."
    SystemAccess.WALLPAPER ->
      return "Android shows a preview of Deft's live wallpaper. Set it as your wallpaper there. It then shows " +
        s.app.name +
        "'s wallpaper page, which runs whenever your home screen or lock screen is visible. Only " +
        s.app.name +
        " gets this through Deft; other apps in the launcher do not. To undo it, remove the permission from the app's card here: Android then shows its default wallpaper. Android does not keep your previous picture, so choose it again in Android Settings under Wallpaper."
    SystemAccess.PAYMENT_DEFAULT ->
      return "Android asks you to make Deft your default payment app. Choose Deft. When you then hold the unlocked phone to a card reader while " +
        s.app.name + " is open, " + s.app.name +
        " answers as your contactless card and may pay with it. Only " + s.app.name +
        " gets this through Deft; other apps in the launcher do not. To undo it, remove the permission from the app's card here: Android then picks another payment app or none. You can also pick another app in Android Settings under Contactless payments."
    else -> "Android asks you to make Deft your " + s.access.label.lowercase() + ". Choose Deft."
  }
  // This tail ends every role text except the three that return early, and points to Default apps
  // as the other way to undo the choice.
  return what + " Only " + s.app.name +
    " gets this through Deft; other apps in the launcher do not. To undo it, remove the permission from the app's card here, or pick another app in Android Settings under Default apps."
}
