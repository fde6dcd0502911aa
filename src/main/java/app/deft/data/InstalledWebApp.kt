package app.deft.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.deft.catalog.Capability

/**
 * One row per installed app, keyed by id; consent rows and queued events refer to an app by this
 * id as webAppId.
 */
@Entity(tableName = "installed_webapps")
data class InstalledWebApp(
    @PrimaryKey val id: String,
    val name: String,
    val startUrl: String,
    val origin: String,
    val manifestUrl: String,
    val requiredCapabilities: List<Capability>,
    val filesAllAccess: Boolean,
    val filesTreeUri: String?,
    val confirmBiometric: Boolean,
    val workspaceSlug: String?,
    // Hosting tier of the installation; defaults to "local".
    val tier: String = "local",
    // Origin id this installation is bound to, if any.
    val originId: String? = null,
)
