package app.deft.registry

import kotlinx.serialization.Serializable

/**
 * Only the first five fields must be present when decoding; omitted ones take their defaults, so
 * existingAppId and bundledId then read as null.
 */
@Serializable
data class ConsentPayload(
    val manifestUrl: String,
    val name: String,
    val startUrl: String,
    val origin: String,
    val capabilities: List<String>,
    val http: Boolean = false,
    val catalogHash: String? = null,
    /**
     * Non-null ⇒ this payload was built for an update of an installed app:
     * [capabilities] is then the delta vs [existingAppId] and
     * [allCapabilities] the full new set.
     */
    val existingAppId: String? = null,
    val allCapabilities: List<String> = emptyList(),
    /**
     * Non-null ⇒ a bundled app. [capabilities] is then display-only and
     * [allCapabilities] is empty.
     */
    val bundledId: String? = null,
)
