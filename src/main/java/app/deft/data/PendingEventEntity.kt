package app.deft.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An event queued for a web app until it can be delivered.
 *
 * [payloadJson] is the event payload as JSON text.
 */
@Entity(tableName = "pending_events")
data class PendingEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val webAppId: String,
    val event: String,
    val payloadJson: String,
    val timestamp: Long,
)
