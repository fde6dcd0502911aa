/*
 * Returns the repository's unconsented network entries for this id and slug, or an empty list if
 * the lookup throws.
 */
package app.deft.ui.consent

import app.deft.DeftApp

internal suspend fun fetchUnconsentedNetwork(id: String, slug: String?): List<String> =
    runCatching {
        DeftApp.instance.repository.unconsentedNetwork(id, slug)
    }.getOrDefault(emptyList())
