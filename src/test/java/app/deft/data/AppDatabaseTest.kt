package app.deft.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The schema DeftApp opens, fresh and upgraded from version 1 through the given migrations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var db: AppDatabase? = null

    @After
    fun close() {
        db?.close()
    }

    private fun open(name: String): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, name)
            .addMigrations(
                AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6, AppDatabase.MIGRATION_6_7,
                AppDatabase.MIGRATION_7_8, AppDatabase.MIGRATION_8_9, AppDatabase.MIGRATION_9_10,
                AppDatabase.MIGRATION_10_11,
            )
            .allowMainThreadQueries()
            .build()
            .also { db = it }

    @Test
    fun freshDatabaseOpensAndStoresEveryTable() = runBlocking {
        val db = open("fresh.db")
        db.webApps().upsert(WebAppEntity("myapp:a", "A", "https://a/", "https://a", "https://a/manifest.json", "[]"))
        db.grants().upsert(GrantEntity("myapp:a", "camera", "WHILE_USING"))
        db.usageLog().insert(UsageLogEntity(webAppId = "myapp:a", source = "special", capability = "camera", method = null, outcome = "ok"))
        db.pendingEvents().insert(PendingEventEntity(webAppId = "myapp:a", event = "e", payloadJson = "{}", timestamp = 1))
        db.recentLaunches().upsert(RecentLaunchEntity("web:myapp:a", "web", "myapp:a", null, null, "A", 1))
        db.alarms().upsert(AlarmEntity("x", "myapp:a", 5, "t", "b", null))
        db.networkConsent().insertAll(listOf(NetworkConsentEntity("myapp:a", "https://x.org")))
        assertEquals("A", db.webApps().get("myapp:a")?.name)
        assertEquals(listOf("https://x.org"), db.networkConsent().forApp("myapp:a"))
        assertEquals(1, db.pendingEvents().forApp("myapp:a").size)
    }

    @Test
    fun databaseFromVersion1MigratesTo11() = runBlocking {
        val file = context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            V1_SCHEMA.forEach(v1::execSQL)
            v1.execSQL("INSERT INTO web_apps VALUES ('myapp:kept', 'Kept', 'https://k.myapps.local/', 'https://k.myapps.local', 'https://k.myapps.local/manifest.json', '[\"camera\"]', 0)")
            v1.execSQL("INSERT INTO web_apps VALUES ('web:gone', 'Gone', 'https://example.org/', 'https://example.org', 'https://example.org/m.json', '[]', 0)")
            v1.execSQL("INSERT INTO grants VALUES ('myapp:kept', 'camera', 'DENIED')")
            v1.execSQL("INSERT INTO grants VALUES ('myapp:kept', 'location', 'DENIED')")
            v1.execSQL("INSERT INTO grants VALUES ('web:gone', 'camera', 'WHILE_USING')")
            v1.execSQL("INSERT INTO pending_events (webAppId, event, payloadJson, timestamp) VALUES ('web:gone', 'e', '{}', 1)")
            v1.execSQL("INSERT INTO usage_log (webAppId, source, capability, method, outcome, timestamp) VALUES ('myapp:kept', 'special', 'camera', NULL, 'revoked', 1)")
            v1.version = 1
        }
        val db = open("old.db")
        assertEquals(listOf("myapp:kept"), db.webApps().all().map { it.id })
        assertEquals("local", db.webApps().get("myapp:kept")?.tier)
        assertTrue(db.grants().forApp("web:gone").isEmpty())
        assertTrue(db.pendingEvents().forApp("web:gone").isEmpty())
        assertEquals(listOf("*legacy*"), db.networkConsent().bySource("myapp:kept", "manifest"))
        val camera = db.grants().get("myapp:kept", "camera")!!
        assertTrue(camera.deniedByUser && camera.grantedAt > 0)
        assertEquals(false, db.grants().get("myapp:kept", "location")?.deniedByUser)
        assertNull(db.alarms().get("none"))
    }

    private companion object {
        /** The tables of the first schema, as version 1 of the entities created them. */
        val V1_SCHEMA = listOf(
            "CREATE TABLE web_apps (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, startUrl TEXT NOT NULL, " +
                "origin TEXT NOT NULL, manifestUrl TEXT NOT NULL, requiredCapabilitiesJson TEXT NOT NULL, " +
                "filesAllAccess INTEGER NOT NULL)",
            "CREATE TABLE usage_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, webAppId TEXT, source TEXT NOT NULL, " +
                "capability TEXT NOT NULL, method TEXT, outcome TEXT NOT NULL, metadata TEXT, timestamp INTEGER NOT NULL)",
            "CREATE TABLE grants (webAppId TEXT NOT NULL, capability TEXT NOT NULL, level TEXT NOT NULL, " +
                "PRIMARY KEY(webAppId, capability))",
            "CREATE TABLE pending_events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, webAppId TEXT NOT NULL, " +
                "event TEXT NOT NULL, payloadJson TEXT NOT NULL, timestamp INTEGER NOT NULL)",
        )
    }
}
