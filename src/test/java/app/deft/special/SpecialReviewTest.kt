package app.deft.special

import android.app.NotificationManager
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpecialReviewTest {
    private val id = "web:feed"
    private val cap = Capability.NOTIFICATIONS_LISTEN
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun level() = runBlocking { app.repository.grantLevel(id, cap) }

    /** Runs the daily review a month after the grant and taps [button] on the reminder. */
    private fun remindAndTap(button: String) {
        val grantedAt = runBlocking { app.repository.grantsForApp(id) }.single { it.capability == cap.id }.grantedAt
        runBlocking { SpecialReviewRunner.runCheck(app, grantedAt + 31 * SpecialReview.DAY_MS) }
        val reminder = nm.getNotification(SpecialReviewRunner.reminderId(id, cap.id))
        reminder.actions.single { it.title == button }.actionIntent.send()
        SystemFixtures.waitFor { nm.getNotification(SpecialReviewRunner.reminderId(id, cap.id)) == null }
    }

    @Test
    fun aReminderKeepsOrRemovesTheAccess() {
        SystemFixtures.install(id, cap)
        remindAndTap("Keep")
        assertEquals(GrantLevel.WHILE_USING, level())
        remindAndTap("Remove")
        SystemFixtures.waitFor { level() == GrantLevel.DENIED }
    }

    @Test
    fun accessUnusedForNinetyDaysIsRevoked() {
        SystemFixtures.install(id, cap)
        runBlocking { SpecialReviewRunner.runCheck(app, System.currentTimeMillis() + 91 * SpecialReview.DAY_MS) }
        assertEquals(GrantLevel.DENIED, level())
        // The revocation notice takes the reminder's place and has no buttons.
        assertNull(nm.getNotification(SpecialReviewRunner.reminderId(id, cap.id)).actions)
    }
}
