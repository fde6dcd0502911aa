package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentLaunchDao {
    /** REPLACE so a repeated launch moves the item up instead of adding a row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: RecentLaunchEntity)

    /** Most recent first. */
    @Query("SELECT * FROM recent_launches ORDER BY launchedAt DESC")
    fun observeAll(): Flow<List<RecentLaunchEntity>>

    @Query("DELETE FROM recent_launches WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)
}
