package app.deft.ui.roles

import android.content.Intent
import android.net.Uri
import app.deft.catalog.Capability
import app.deft.ui.host.HostFixtures.app
import app.deft.ui.host.HostFixtures.install
import app.deft.ui.host.HostFixtures.waitFor
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoleEntryActivityTest {
    @Test
    fun aViewedLinkGoesToTheAppHoldingTheBrowserRole() {
        install("web:browser", Capability.ROLE_BROWSER, name = "Browser")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/today"))
            .setClassName(app.packageName, "app.deft.ui.roles.BrowserView")
        val entry = Robolectric.buildActivity(RoleEntryActivity::class.java, link).setup().get()
        waitFor { entry.isFinishing }
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(WebViewHostActivity::class.java.name, next.component!!.className)
        assertEquals("web:browser", next.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
        val queued = runBlocking { app.database.pendingEvents().forApp("web:browser") }
        assertEquals("intents.viewReceived", queued.single().event)
        assertTrue(queued.single().payloadJson.contains("https://news.example/today"))
    }
}
