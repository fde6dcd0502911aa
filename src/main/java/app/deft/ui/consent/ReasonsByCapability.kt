package app.deft.ui.consent

import app.deft.DeftApp
import app.deft.catalog.Capability

/**
 * Per-cap one-line reason from the repository, falling back to the
 * capability's description when the lookup fails.
 */
internal suspend fun reasonsByCapability(
    specialCaps: List<Capability>, depsAppId: String?, slug: String?,
): Map<String, String> = buildMap {
    // A repeated cap id keeps only the last reason written.
    specialCaps.forEach { cap ->
        put(
            cap.id,
            runCatching {
                // A null depsAppId is passed as an empty string.
                DeftApp.instance.repository.reasonFor(depsAppId ?: "", slug, cap)
            }.getOrDefault(cap.description),
        )
    }
}
