package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WebAppDao {
    @Query("SELECT * FROM web_apps WHERE id = :id")
    suspend fun get(id: String): WebAppEntity?

    @Query("SELECT * FROM web_apps ORDER BY name COLLATE NOCASE ASC")
    suspend fun all(): List<WebAppEntity>

    @Query("SELECT * FROM web_apps ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<WebAppEntity>>

    @Query("SELECT * FROM web_apps WHERE workspaceSlug = :slug LIMIT 1")
    suspend fun bySlug(slug: String): WebAppEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: WebAppEntity)

    @Query("UPDATE web_apps SET pinned = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    @Query("UPDATE web_apps SET lastOpenedAt = :at WHERE id = :id")
    suspend fun setLastOpened(id: String, at: Long)

    @Query("UPDATE web_apps SET filesTreeUri = :uri WHERE id = :id")
    suspend fun setFilesTreeUri(id: String, uri: String?)

    @Query("UPDATE web_apps SET requiredCapabilitiesJson = :json WHERE id = :id")
    suspend fun setRequiredCapabilities(id: String, json: String)

    @Query("DELETE FROM web_apps WHERE id = :id")
    suspend fun delete(id: String)
}
