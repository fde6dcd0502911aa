package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UsageLogDao {
    @Insert
    suspend fun insert(row: UsageLogEntity): Long

    /** Newest first. */
    @Query("SELECT * FROM usage_log ORDER BY timestamp DESC, id DESC")
    fun observeAll(): Flow<List<UsageLogEntity>>

    /** Time of the app's latest row for [capability] with [outcome]; null when there is none. */
    @Query(
        "SELECT MAX(timestamp) FROM usage_log " +
            "WHERE webAppId = :webAppId AND capability = :capability AND outcome = :outcome",
    )
    suspend fun lastUsed(webAppId: String, capability: String, outcome: String): Long?

    /** Times of the app's [method] rows since [since] whose outcome is one of [outcomes], oldest first. */
    @Query(
        "SELECT timestamp FROM usage_log WHERE webAppId = :webAppId AND method = :method " +
            "AND outcome IN (:outcomes) AND timestamp >= :since ORDER BY timestamp ASC",
    )
    suspend fun times(webAppId: String, method: String, outcomes: List<String>, since: Long): List<Long>
}
