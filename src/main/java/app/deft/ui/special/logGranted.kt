package app.deft.ui.special

import app.deft.data.AppRepository

// An "Allow" tap: log the grant.
internal suspend fun logGranted(repository: AppRepository, ask: Step.Ask) {
    // Category "special" and the null fourth argument match the refused_held log entry.
    repository.log(ask.app.id, "special", ask.cap.id, null, "granted")
}
