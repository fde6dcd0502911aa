package app.deft.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recently launched item of the home screen: a web app ([kind] `web`, [webAppId]) or a native
 * activity ([kind] `native`, [packageName] and [activityName]). [key] is the launchable's key.
 */
@Entity(tableName = "recent_launches")
data class RecentLaunchEntity(
    @PrimaryKey val key: String,
    val kind: String,
    val webAppId: String?,
    val packageName: String?,
    val activityName: String?,
    val label: String,
    val launchedAt: Long,
)
