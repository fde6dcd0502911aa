/*
 * Room queries for the alarms table: read every row, one web app's rows or a single row by id,
 * upsert a row, and delete by id or by web app.
 */
package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AlarmDao {
    @Query("SELECT * FROM alarms")
    suspend fun all(): List<AlarmEntity>

    @Query("SELECT * FROM alarms WHERE webAppId = :webAppId")
    suspend fun forApp(webAppId: String): List<AlarmEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM alarms WHERE id = :id")
    suspend fun get(id: String): AlarmEntity?

    /** REPLACE so re-scheduling the same id overwrites instead of throwing. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: AlarmEntity)

    @Query("DELETE FROM alarms WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Removes all of one web app's alarms in one statement; an unknown webAppId deletes nothing.
     */
    @Query("DELETE FROM alarms WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)
}
