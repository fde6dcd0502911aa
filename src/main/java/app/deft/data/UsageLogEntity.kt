package app.deft.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One audit row: what [webAppId] did with [capability] through [method], and how it ended.
 *
 * [source] names the part of the launcher that wrote the row (for example `special`, `background`,
 * `inbound`); [metadata] is optional JSON text.
 */
@Entity(tableName = "usage_log")
data class UsageLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val webAppId: String?,
    val source: String,
    val capability: String,
    val method: String?,
    val outcome: String,
    val metadata: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
