package app.deft.data

import androidx.room.Entity

/**
 * A stored network egress consent row: one origin a web app may reach.
 */
@Entity(tableName = "network_consent", primaryKeys = ["webAppId", "origin", "source"])
data class NetworkConsentEntity(
    val webAppId: String,
    val origin: String,
    /** [NetworkConsent.SOURCE_MANIFEST] for manifest entries,
     *  [NetworkConsent.SOURCE_USER] for user-added servers. */
    val source: String = NetworkConsent.SOURCE_MANIFEST,
)
