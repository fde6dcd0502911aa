package app.deft.ui.consent

import app.deft.DeftApp
import app.deft.catalog.Capability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records a flagged refusal of the requested capabilities on the IO
 * dispatcher, then closes the consent screen.
 */
internal suspend fun ConsentActivity.refuseConsentFlaggedAndFinish(
    slug: String?,
    bundledId: String?,
    caps: List<Capability>,
) {
    withContext(Dispatchers.IO) {
        // true marks this refusal as flagged. Otherwise it matches the unflagged refusal.
        DeftApp.instance.repository.refuseConsent(slug, bundledId, caps, true)
    }
    // The screen closes only after the refusal is recorded.
    finish()
}
