package app.deft.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version needs a Migration from 11 to the new number, so existing installs keep their
 * data.
 */
@Database(
    entities = [
        WebAppEntity::class, UsageLogEntity::class, GrantEntity::class,
        NetworkConsentEntity::class,
        PendingEventEntity::class, RecentLaunchEntity::class, AlarmEntity::class,
    ],
    version = 11,
    exportSchema = true,
)
@TypeConverters(PermissionConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun webApps(): WebAppDao
    abstract fun usageLog(): UsageLogDao
    abstract fun grants(): GrantDao
    abstract fun networkConsent(): NetworkConsentDao
    abstract fun pendingEvents(): PendingEventDao
    abstract fun recentLaunches(): RecentLaunchDao
    abstract fun alarms(): AlarmDao

    companion object {
        /** Adds the `recent_launches` table without touching existing data. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS recent_launches (
                        `key` TEXT NOT NULL PRIMARY KEY,
                        kind TEXT NOT NULL,
                        webAppId TEXT,
                        packageName TEXT,
                        activityName TEXT,
                        label TEXT NOT NULL,
                        launchedAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }

        /** Adds the nullable `filesTreeUri` column to `web_apps` and creates the runtime-alarm
         *  table. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL, since the column has no default.
                db.execSQL("ALTER TABLE web_apps ADD COLUMN filesTreeUri TEXT")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS alarms (
                        id TEXT NOT NULL PRIMARY KEY,
                        webAppId TEXT NOT NULL,
                        triggerAt INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        body TEXT NOT NULL,
                        url TEXT
                    )
                    """.trimIndent(),
                )
            }
        }

        /** Adds `confirmBiometric` to `web_apps`. Existing apps default to off. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only allows adding a NOT NULL column with a non-null DEFAULT, which also
                // fills existing rows with 0.
                db.execSQL("ALTER TABLE web_apps ADD COLUMN confirmBiometric INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Adds workspace membership (slug), the pin flag, and a recents timestamp to `web_apps`.
         *  Pre-existing rows default to standalone / unpinned / never-opened. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE web_apps ADD COLUMN workspaceSlug TEXT")
                db.execSQL("ALTER TABLE web_apps ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE web_apps ADD COLUMN lastOpenedAt INTEGER")
            }
        }

        /** Adds the nullable `catalogHash` column to `web_apps`. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE web_apps ADD COLUMN catalogHash TEXT")
            }
        }

        /** Adds `tier` and `originId` to `web_apps`, then drops apps without a workspace slug
         *  whose origin isn't a `.myapps.local` / `canvas.local` one (and their grants, events,
         *  alarms, recents). */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows take 'local'; the new originId stays NULL for them.
                db.execSQL("ALTER TABLE web_apps ADD COLUMN tier TEXT NOT NULL DEFAULT 'local'")
                db.execSQL("ALTER TABLE web_apps ADD COLUMN originId TEXT")

                // Apps to drop: no workspace slug and neither of the kept origin tails.
                val retireWhere = """
                    workspaceSlug IS NULL
                      AND origin NOT LIKE '%.myapps.local'
                      AND origin NOT LIKE '%canvas.local'
                """.trimIndent()
                // Child rows go first. Each subquery reads web_apps, so deleting the apps earlier
                // would leave their grants, events, alarms and recents orphaned.
                db.execSQL(
                    "DELETE FROM grants WHERE webAppId IN (SELECT id FROM web_apps WHERE $retireWhere)",
                )
                db.execSQL(
                    "DELETE FROM pending_events WHERE webAppId IN (SELECT id FROM web_apps WHERE $retireWhere)",
                )
                db.execSQL(
                    "DELETE FROM alarms WHERE webAppId IN (SELECT id FROM web_apps WHERE $retireWhere)",
                )
                db.execSQL(
                    "DELETE FROM recent_launches WHERE webAppId IN (SELECT id FROM web_apps WHERE $retireWhere)",
                )
                db.execSQL("DELETE FROM web_apps WHERE $retireWhere")
            }
        }

        /** Adds the `network_consent` table (webAppId, origin) and seeds one `*legacy*` row per
         *  existing app. */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS network_consent (
                        webAppId TEXT NOT NULL,
                        origin TEXT NOT NULL,
                        PRIMARY KEY(webAppId, origin)
                    )
                    """.trimIndent(),
                )
                // The table was just created and app ids are unique, so this adds exactly one
                // '*legacy*' row per existing app.
                db.execSQL(
                    "INSERT OR IGNORE INTO network_consent (webAppId, origin) SELECT id, '*legacy*' FROM web_apps",
                )
            }
        }

        /** Adds `grantedAt` to `grants` and stamps every existing grant with one shared
         *  timestamp. */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE grants ADD COLUMN grantedAt INTEGER NOT NULL DEFAULT 0",
                )
                // One time is read during the migration and bound as an argument, so every
                // existing grant gets the same value instead of the column default 0.
                db.execSQL(
                    "UPDATE grants SET grantedAt = ?",
                    arrayOf<Any>(System.currentTimeMillis()),
                )
            }
        }

        /** Adds the `source` column to `network_consent`, widening the primary key to
         *  (webAppId, origin, source). Pre-migration rows become `manifest`. */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            // SQLite cannot change a table's primary key in place, so the table is rebuilt by
            // creating, copying, dropping and renaming, in that order.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS network_consent_new (
                        webAppId TEXT NOT NULL,
                        origin TEXT NOT NULL,
                        source TEXT NOT NULL DEFAULT 'manifest',
                        PRIMARY KEY(webAppId, origin, source)
                    )
                    """.trimIndent(),
                )
                // Old keys (webAppId, origin) were unique, so each copied row stays unique once
                // 'manifest' is added.
                db.execSQL(
                    "INSERT OR IGNORE INTO network_consent_new (webAppId, origin, source) " +
                        "SELECT webAppId, origin, 'manifest' FROM network_consent",
                )
                db.execSQL("DROP TABLE network_consent")
                // Rename only after the drop, since the name network_consent must be free.
                db.execSQL("ALTER TABLE network_consent_new RENAME TO network_consent")
            }
        }

        /** Adds `deniedByUser` to `grants` and sets it on DENIED grants whose capability has a
         *  `special` revoked/removed entry in the usage log. */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE grants ADD COLUMN deniedByUser INTEGER NOT NULL DEFAULT 0",
                )
                // A grant stays 0 unless it is DENIED and the log has a special revoked or removed
                // row for the same app and capability.
                db.execSQL(
                    """
                    UPDATE grants SET deniedByUser = 1 WHERE level = 'DENIED' AND EXISTS (
                        SELECT 1 FROM usage_log u WHERE u.webAppId = grants.webAppId AND u.capability = grants.capability
                            AND u.source = 'special' AND u.outcome IN ('revoked', 'removed')
                    )
                    """.trimIndent(),
                )
            }
        }
    }
}
