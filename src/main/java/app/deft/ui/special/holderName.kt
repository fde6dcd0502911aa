package app.deft.ui.special

import app.deft.data.AppRepository

// An exclusive special slot can be held by a single app; name the other app
// holding it. Null when nobody else holds the slot (or it isn't exclusive).
internal suspend fun holderName(ask: Step.Ask, repository: AppRepository): String? {
    val group = ask.cap.exclusiveGroup ?: return null
    val holder = repository.specialHolder(group) ?: return null
    if (holder == ask.app.id) return null // we already hold it — not a conflict
    // A holder with no stored app record still counts as a conflict, under a generic name.
    return repository.getApp(holder)?.name ?: "Another app"
}
