package app.deft.alarms

import android.app.AlarmManager
import android.content.Intent
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.catalog.Capability
import app.deft.data.AlarmEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val id = "web:clock"
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun alarm(alarmId: String, at: Long) =
        AlarmEntity(alarmId, id, at, "Tea", "The tea is ready", null).also { runBlocking { app.repository.insertAlarm(it) } }

    private fun gone(alarmId: String) = runBlocking { app.repository.getAlarm(alarmId) } == null

    /** The app alarms AlarmManager holds (the daily special-access review is another one). */
    private fun appAlarms() = am.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name
    }

    @Test
    fun anAlarmFiresIntoTheBridge() {
        SystemFixtures.install(id, Capability.ALARMS)
        AlarmScheduler.schedule(app, alarm("a1", System.currentTimeMillis() + 60_000))
        am.fireAlarm(appAlarms().single())
        SystemFixtures.waitFor { SystemFixtures.queued(id).isNotEmpty() }
        val (event, payload) = SystemFixtures.queued(id).single()
        assertEquals("alarms.fired", event)
        assertTrue(payload, payload.contains("\"id\":\"a1\""))
        // One-shot: the row is gone once it fired.
        assertTrue(gone("a1"))
    }

    @Test
    fun cancelRemovesTheScheduledAlarm() {
        AlarmScheduler.schedule(app, alarm("a2", System.currentTimeMillis() + 60_000))
        AlarmScheduler.cancel(app, "a2")
        assertTrue(appAlarms().isEmpty())
    }

    @Test
    fun bootReArmsPendingAlarmsAndDeliversMissedOnes() {
        SystemFixtures.install(id, Capability.ALARMS)
        val later = System.currentTimeMillis() + 3_600_000
        alarm("later", later)
        alarm("missed", System.currentTimeMillis() - 60_000)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        SystemFixtures.waitFor { gone("missed") && appAlarms().isNotEmpty() }
        assertEquals(later, appAlarms().single().triggerAtTime)
        assertNotNull(runBlocking { app.repository.getAlarm("later") })
        SystemFixtures.waitFor { SystemFixtures.queued(id).any { it.first == "alarms.fired" } }
    }
}
