/*
 * Returns the repository's unconsented tools for this id and slug; if the call throws, callers get
 * an empty list.
 */
package app.deft.ui.consent

import app.deft.DeftApp
import app.deft.registry.DeftTool

internal suspend fun fetchUnconsentedTools(id: String, slug: String?): List<DeftTool> =
    runCatching {
        DeftApp.instance.repository.unconsentedTools(id, slug)
    }.getOrDefault(emptyList())
