package app.deft.data

import androidx.room.Entity

/**
 * One capability grant: a row here means `webAppId` holds `capability` at `level`.
 * **No row = denied.**
 *
 * `level` stores a grant level name (for example `ASK_TO`, `GRANTED` or `ONCE`).
 *
 * `deniedByUser` marks a grant the user explicitly turned OFF without changing its level;
 * [GrantDao.deny] is its writer.
 */
@Entity(tableName = "grants", primaryKeys = ["webAppId", "capability"])
data class GrantEntity(
    val webAppId: String,
    val capability: String,
    val level: String,
    val grantedAt: Long = System.currentTimeMillis(),
    val deniedByUser: Boolean = false
)
