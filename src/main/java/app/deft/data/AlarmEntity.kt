package app.deft.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A pending scheduled runtime alarm. */
@Entity(tableName = "alarms")
data class AlarmEntity(
    @PrimaryKey val id: String,
    val webAppId: String,
    val triggerAt: Long,
    val title: String,
    val body: String,
    val url: String?,
)
