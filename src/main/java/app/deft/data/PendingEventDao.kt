package app.deft.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingEventDao {
    /**
     * Oldest first, so events are delivered in queue order.
     */
    @Query("SELECT * FROM pending_events WHERE webAppId = :webAppId ORDER BY timestamp ASC")
    suspend fun forApp(webAppId: String): List<PendingEventEntity>

    @Insert
    suspend fun insert(row: PendingEventEntity): Long

    @Query("DELETE FROM pending_events WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM pending_events WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<Long>)

    /** Removes all queued events of an app. */
    @Query("DELETE FROM pending_events WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)

    /** Drop the oldest beyond [keep] for an app (FIFO cap). No-op when under the cap. */
    @Query(
        "DELETE FROM pending_events WHERE webAppId = :webAppId AND id NOT IN (" +
            "SELECT id FROM pending_events WHERE webAppId = :webAppId " +
            "ORDER BY timestamp DESC LIMIT :keep)",
    )
    /**
     * With keep = 3 and five rows, the two oldest by timestamp are deleted. A keep of 0 empties
     * the app's queue.
     */
    suspend fun trim(webAppId: String, keep: Int)
}
