package app.deft.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A web app the user installed.
 *
 * [name], [startUrl] and [origin] are copied from the manifest so re-open needs no parse.
 */
@Entity(tableName = "web_apps")
data class WebAppEntity(
    /** Stable id of this install. */
    @PrimaryKey val id: String,
    val name: String,
    /** Start URL from the manifest. */
    val startUrl: String,
    /** Storage origin of the app. */
    val origin: String,
    /** URL of the manifest JSON. */
    val manifestUrl: String,
    /** Serialized capability list from the manifest. */
    val requiredCapabilitiesJson: String,
    /** Whether the app was granted access to all files. */
    val filesAllAccess: Boolean = false,
    /** SAF tree URI the user granted; null = none. */
    val filesTreeUri: String? = null,
    /** Whether opening the app asks for biometric confirmation. */
    val confirmBiometric: Boolean = false,
    /** Short name of this app's workspace folder; null when none was assigned. */
    val workspaceSlug: String? = null,
    /** True when the user pinned this app. */
    val pinned: Boolean = false,
    /** Last time the app was opened; null until first use. */
    val lastOpenedAt: Long? = null,
    /** Catalog hash the install was made from; null when unknown. */
    val catalogHash: String? = null,
    /** Tier name of this install. Defaults to "local". */
    val tier: String = "local",
    /** Catalog origin id of this install; null when none. */
    val originId: String? = null,
)
