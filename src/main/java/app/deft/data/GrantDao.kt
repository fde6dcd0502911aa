package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GrantDao {
    /** Live grants for one installed app. */
    @Query("SELECT * FROM grants WHERE webAppId = :webAppId ORDER BY capability ASC")
    fun observeForApp(webAppId: String): Flow<List<GrantEntity>>

    /** Every grant across every installed app, newest first. */
    @Query("SELECT * FROM grants ORDER BY grantedAt DESC")
    fun observeAll(): Flow<List<GrantEntity>>

    /** A single grant, or null. */
    @Query("SELECT * FROM grants WHERE webAppId = :webAppId AND capability = :capability LIMIT 1")
    suspend fun get(webAppId: String, capability: String): GrantEntity?

    /** Every (app,capability) row for one app. */
    @Query("SELECT * FROM grants WHERE webAppId = :webAppId ORDER BY capability ASC")
    suspend fun forApp(webAppId: String): List<GrantEntity>

    /** Every grant row. */
    @Query("SELECT * FROM grants")
    suspend fun allGranted(): List<GrantEntity>

    /**
     * REPLACE overwrites the whole row with the same webAppId and capability, so an upsert with
     * the default deniedByUser = false clears an earlier deny, and grantedAt restarts unless
     * passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(grant: GrantEntity)

    /**
     * Removing the row is what denies the capability; with no matching row nothing happens.
     */
    @Query("DELETE FROM grants WHERE webAppId = :webAppId AND capability = :capability")
    suspend fun delete(webAppId: String, capability: String)

    /**
     * Clears every capability of the app at once.
     */
    @Query("DELETE FROM grants WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)

    /** Drops only the point-in-time (`ONCE`) grants. */
    @Query("DELETE FROM grants WHERE level = 'ONCE'")
    suspend fun deleteOnce()

    /**
     * Upgrades every `ASK_TO` grant that the user did not turn off (see [deny]) to `GRANTED`.
     * Run-only (level `ONCE`) rows are untouched.
     */
    @Query(
        "UPDATE grants SET level = 'GRANTED' " +
            "WHERE level = 'ASK_TO' AND deniedByUser = 0"
    )
    /**
     * Denied rows stay at ASK_TO, rows already GRANTED or ONCE never match, and grantedAt is left
     * unchanged.
     */
    suspend fun askToGranted()

    /**
     * Marks one (app,capability) grant as explicitly turned OFF by the user, without
     * changing its level, so [askToGranted] can tell it apart from an undecided
     * `ASK_TO` grant.
     */
    @Query("UPDATE grants SET deniedByUser = 1 WHERE webAppId = :webAppId AND capability = :capability")
    suspend fun deny(webAppId: String, capability: String)

    /** Stamps one (app,capability) grant with the time [at]. */
    @Query("UPDATE grants SET grantedAt = :at WHERE webAppId = :webAppId AND capability = :capability")
    suspend fun touch(webAppId: String, capability: String, at: Long)

    /** Who currently holds [capability] across all installed apps. */
    @Query("SELECT * FROM grants WHERE capability = :capability")
    suspend fun holdersOf(capability: String): List<GrantEntity>

}
