package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NetworkConsentDao {
    /**
     * Returns rows of every source, sentinel rows included.
     */
    @Query("SELECT origin FROM network_consent WHERE webAppId = :webAppId")
    suspend fun forApp(webAppId: String): List<String>

    /** Origins of one [NetworkConsentEntity.source]. */
    @Query("SELECT origin FROM network_consent WHERE webAppId = :webAppId AND source = :source")
    suspend fun bySource(webAppId: String, source: String): List<String>

    /** User-added servers of an app. */
    @Query("SELECT origin FROM network_consent WHERE webAppId = :webAppId AND source = 'user'")
    suspend fun userFor(webAppId: String): List<String>

    /** Idempotent per (webAppId, origin, source); a sentinel is stored once. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(rows: List<NetworkConsentEntity>)

    /**
     * User-added servers survive. Sentinel rows stored with the default manifest source are
     * deleted as well.
     */
    @Query("DELETE FROM network_consent WHERE webAppId = :webAppId AND source = 'manifest'")
    suspend fun deleteManifestRows(webAppId: String)

    /**
     * Unlike the insert, deletes ignore origin, so every row of the given source goes.
     */
    @Query("DELETE FROM network_consent WHERE webAppId = :webAppId AND source = :source")
    suspend fun deleteSource(webAppId: String, source: String)

    /** Removes exactly one user-added server row. */
    @Query("DELETE FROM network_consent WHERE webAppId = :webAppId AND origin = :origin AND source = 'user'")
    suspend fun deleteUser(webAppId: String, origin: String)

    /** Removes all consent rows of an app. */
    @Query("DELETE FROM network_consent WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)
}
