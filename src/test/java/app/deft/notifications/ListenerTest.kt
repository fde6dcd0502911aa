package app.deft.notifications

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.catalog.Capability
import app.deft.special.SpecialUse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    @After
    fun stop() = SystemFixtures.stopAll()

    private fun posted(pkg: String, key: Int, text: String): StatusBarNotification {
        val n = Notification.Builder(app, "c").setContentTitle("Ana").setContentText(text).build()
        return StatusBarNotification(pkg, pkg, key, null, 10_123, 0, n, Process.myUserHandle(), null, 1_000L)
    }

    @Test
    fun aPostedNotificationIsForwardedToTheListeningApp() {
        SystemFixtures.install("web:feed", Capability.NOTIFICATIONS_LISTEN)
        val page = SystemFixtures.open(SystemFixtures.bridge(), "web:feed")
        val controller = Robolectric.buildService(DeftNotificationListener::class.java).create()
        val listener = controller.get()
        listener.onListenerConnected()
        listener.onNotificationPosted(posted("com.chat", 1, "See you at 6"), null)
        // Deft's own notifications are never forwarded, and an unchanged repost is sent once.
        listener.onNotificationPosted(posted(app.packageName, 2, "mine"), null)
        listener.onNotificationPosted(posted("com.chat", 1, "See you at 6"), null)
        listener.onNotificationPosted(posted("com.chat", 1, "Make it 7"), null)
        // One serial worker checks repeats in posting order, so the repost was dropped before the change
        // arrived; the two deliveries suspend on the database and may land in either order.
        SystemFixtures.waitFor { page.events.size >= 2 }
        assertEquals(listOf("notifications.posted", "notifications.posted"), page.events.map { it.first })
        assertEquals(1, page.events.count { it.second.contains("See you at 6") })
        assertEquals(1, page.events.count { it.second.contains("Make it 7") })
        // While connected, the listener's use of the access is shown.
        assertTrue(SpecialUse.isActive("web:feed", Capability.NOTIFICATIONS_LISTEN))
        controller.destroy()
    }
}
