package app.deft.background

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.deft.background.SystemFixtures.app
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.data.UsageLogEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @After
    fun stop() = SystemFixtures.stopAll()

    private fun runs(id: String): List<UsageLogEntity> =
        runBlocking { app.repository.observeLog().first() }.filter { it.webAppId == id && it.method == BackgroundRunner.AUDIT_METHOD }

    @Test
    fun thePeriodicWorkerDropsTheScheduleOfAnAppThatNoLongerWantsIt() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        SystemFixtures.install("web:feed", Capability.BACKGROUND)
        PeriodicTriggers.apply(app, "web:feed", 15)
        val wm = WorkManager.getInstance(app)
        // The worker runs at once; the app's declared triggers (none here) decide it is unwanted.
        SystemFixtures.waitFor {
            wm.getWorkInfosForUniqueWork(PeriodicTriggers.workName("web:feed")).get().single().state == WorkInfo.State.CANCELLED
        }
    }

    @Test
    fun aTriggerForAnAppWithoutABackgroundPageIsRefusedAndAudited() {
        SystemFixtures.install("web:feed", Capability.BACKGROUND)
        SystemFixtures.bridge()
        assertTrue(runBlocking { BridgeService.backgroundTrigger(app, "web:feed", "manual", "{}") })
        SystemFixtures.waitFor { runs("web:feed").isNotEmpty() }
        assertEquals(BackgroundRunner.OUTCOME_NOT_DECLARED, runs("web:feed").single().outcome)
    }

    @Test
    fun theQueueCoalescesPeriodicRunsAndPutsUrgentOnesFirst() {
        val q = RunnerQueue(maxQueued = 3, maxPerHour = 2, maxRunning = 1)
        val now = 1_000_000L
        assertEquals(RunnerQueue.Offer.ACCEPTED, q.offer("a", BackgroundTrigger("periodic", "{}", now)))
        assertEquals(RunnerQueue.Offer.COALESCED, q.offer("a", BackgroundTrigger("periodic", "{}", now)))
        q.offer("a", BackgroundTrigger("sync", "{}", now))
        q.offer("a", BackgroundTrigger("screening", "{}", now, expiresAt = now + 4_000))
        assertEquals(RunnerQueue.Offer.QUEUE_FULL, q.offer("a", BackgroundTrigger("boot", "{}", now)))
        assertEquals("screening", q.poll("a", now).start?.name)
        // One run at a time per app, and across the process here.
        assertNull(q.poll("a", now).start)
        q.offer("b", BackgroundTrigger("boot", "{}", now))
        assertNull(q.poll("b", now).start)
        q.finished("a")
        assertEquals("periodic", q.poll("a", now).start?.name)
        q.finished("a")
        // The hourly budget (2) is spent: the rest is dropped and reported, not run.
        val over = q.poll("a", now + 1)
        assertNull(over.start)
        assertEquals(listOf("sync"), over.dropped.map { it.name })
    }

    @Test
    fun expiredTriggersNeverStart() {
        val q = RunnerQueue()
        q.offer("a", BackgroundTrigger("screening", "{}", 0L, expiresAt = 4_000L))
        val poll = q.poll("a", 4_000L)
        assertNull(poll.start)
        assertEquals(listOf("screening"), poll.expired.map { it.name })
    }

    @Test
    fun onlyDeclaredAndGrantedAppsAreWoken() {
        val declared = BackgroundTriggers.Candidate("a", true, true, listOf("periodic:30", "sms"))
        assertEquals(listOf("a"), BackgroundTriggers.targets(listOf(declared, declared.copy(webAppId = "b", granted = false)), "sms"))
        assertTrue(BackgroundTriggers.wants(declared, "periodic"))
        assertFalse(BackgroundTriggers.wants(declared, "periodic:30"))
        assertEquals(30, BackgroundTriggers.periodicMinutes(declared))
        assertNull(BackgroundTriggers.periodicMinutes(declared.copy(triggers = listOf("periodic:10"))))
    }
}
