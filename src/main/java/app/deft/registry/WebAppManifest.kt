package app.deft.registry

import kotlinx.serialization.Serializable

/**
 * The legacy manifest format (before the structured `deft` manifest): names, start URL and the
 * old flat capability id list. Read only to migrate old projects.
 */
@Serializable
@Suppress("PropertyName")
data class WebAppManifest(
    val name: String? = null,
    val short_name: String? = null,
    val start_url: String? = null,
    val requiredCapabilities: List<String> = emptyList(),
)
