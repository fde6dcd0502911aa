package app.deft.ui.consent

import app.deft.DeftApp

/**
 * Passkey relying-party ids for the app.
 * Errors collapse to empty.
 */
internal suspend fun fetchPasskeyRpIds(depsAppId: String, slug: String?): List<String> =
    runCatching { DeftApp.instance.repository.passkeyRpIdsFor(depsAppId, slug) }
        .getOrDefault(emptyList())
