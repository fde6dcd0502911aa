/*
 * Returns the repository's unconsented embeds for this id and slug; any thrown error yields an
 * empty list.
 */
package app.deft.ui.consent

import app.deft.DeftApp

internal suspend fun fetchUnconsentedEmbeds(id: String, slug: String?): List<String> =
    runCatching {
        DeftApp.instance.repository.unconsentedEmbeds(id, slug)
    }.getOrDefault(emptyList())
