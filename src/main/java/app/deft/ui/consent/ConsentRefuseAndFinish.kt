package app.deft.ui.consent

import app.deft.DeftApp
import app.deft.catalog.Capability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records an unflagged refusal of the requested capabilities on the IO
 * dispatcher, then closes the consent screen.
 */
internal suspend fun ConsentActivity.refuseConsentAndFinish(
    slug: String?,
    bundledId: String?,
    caps: List<Capability>,
) {
    withContext(Dispatchers.IO) {
        DeftApp.instance.repository.refuseConsent(slug, bundledId, caps, false)
    }
    // The screen closes only after the refusal is recorded; if recording throws, finish is never
    // reached.
    finish()
}
