package app.deft.ui.special

import app.deft.data.AppRepository

// Log a "refused_held" outcome for this special cap.
internal suspend fun logRefusedHeld(repository: AppRepository, ask: Step.Ask) {
    // Differs from the grant log entry only in its outcome string.
    repository.log(ask.app.id, "special", ask.cap.id, null, "refused_held")
}
