package app.deft.ui.special

import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.data.AppRepository
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess

/**
 * Null means nothing to show, and refreshStep then finishes the activity.
 */
internal suspend fun loadStep(
    repository: AppRepository,
    webAppId: String,
    cap: Capability,
    systemOnly: Boolean,
    activity: SpecialGrantActivity,
): Step? {
    val app = repository.getApp(webAppId) ?: return null
    // The cap must be one this web app requested; reject any other.
    if (cap !in app.requiredCapabilities) return null
    if (systemOnly) {
        // Only when we granted the cap but the system permission isn't held yet.
        if (!repository.grantLevel(webAppId, cap).isGranted()) return null
        val access = SystemAccess.forAsk(cap) ?: return null
        if (access.isGranted(activity)) return null
        // The system flow starts here, while the step is loading, before any user action.
        return Step.System(app, cap, access, SpecialAccessFlow.beginSystem(activity, access))
    }
    // Warn only if ANOTHER app holds the slot — re-granting your own isn't a conflict.
    val holder = cap.exclusiveGroup?.let { group ->
        repository.specialHolder(group)?.takeIf { it != webAppId }?.let {
            // A holder with no stored app record still triggers the warning, under a generic name.
            repository.getApp(it)?.name ?: "Another app"
        }
    }
    return Step.Ask(app, cap, repository.reasonFor(app, cap), holder)
}
