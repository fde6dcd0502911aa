package app.deft.ui.consent

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.deft.bridge.SpecialAsks
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import app.deft.ui.home.HomeActivity
import app.deft.ui.home.Launchable
import app.deft.ui.home.openLaunchable
import app.deft.ui.host.HostFixtures
import app.deft.ui.host.HostFixtures.app
import app.deft.ui.host.HostFixtures.install
import app.deft.ui.host.HostFixtures.started
import app.deft.ui.host.HostFixtures.waitFor
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun idle() {
        HostFixtures.idle()
        compose.waitForIdle()
    }

    @Test
    fun anAppWithUngrantedCapabilitiesOpensOnTheConsentSheet() {
        val clock = install("bundled:clock", Capability.DISPLAY, Capability.CLIPBOARD_WATCH, name = "Clock", granted = false)
        AndroidKeyStoreStandIn.install()
        var intent: Intent? = null
        ActivityScenario.launch(HomeActivity::class.java).onActivity { home ->
            runBlocking { openLaunchable(Launchable.Web(clock), home, app.repository) }
            intent = started(ConsentActivity::class.java) { shadowOf(home).nextStartedActivity }
        }
        assertEquals("clock", intent!!.getStringExtra(ConsentActivity.EXTRA_BUNDLED_ID))
        ActivityScenario.launch<ConsentActivity>(intent)
        idle()
        // Room answers on its IO thread.
        waitFor { compose.onAllNodesWithText("Allow new access for Clock").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Screen control (Launcher bridge)").assertExists()
        // Special access is only listed here; it is asked for on its own sheet later.
        compose.onNodeWithText("Asks later").assertExists()
        compose.onNodeWithText("Watch what you copy").assertExists()
    }

    @Test
    fun refusingAPointOfUseAskRecordsWhetherTheUserDenied() {
        val clock = install("bundled:clock", Capability.DISPLAY, Capability.CAMERA, name = "Clock", granted = false)
        val installed = runBlocking { app.repository.getApp(clock.id)!! }
        fun refuse(cap: Capability, button: String) {
            val token = "ask-$button"
            val asked = SpecialAsks.open(token)
            val scenario = ActivityScenario.launch<ConsentActivity>(ConsentActivity.pointOfUseIntent(app, installed, listOf(cap), token))
            idle()
            compose.onNodeWithText(button).performScrollTo().performClick()
            waitFor { runBlocking { app.repository.grantsForApp(clock.id) }.any { it.capability == cap.id } }
            scenario.close()
            assertTrue(asked.isCompleted)
        }
        refuse(Capability.DISPLAY, "Continue")
        refuse(Capability.CAMERA, "Not now")
        val rows = runBlocking { app.repository.grantsForApp(clock.id) }.associateBy { it.capability }
        assertEquals(GrantLevel.DENIED.name, rows.getValue("display").level)
        assertTrue(rows.getValue("display").deniedByUser)
        assertEquals(GrantLevel.DENIED.name, rows.getValue("camera").level)
        assertEquals(false, rows.getValue("camera").deniedByUser)
    }

    @Test
    fun withNothingLeftToConsentTheSheetOpensTheAppAtOnce() {
        install("bundled:clock", name = "Clock")
        val consent = Robolectric.buildActivity(
            ConsentActivity::class.java,
            ConsentActivity.bundledIntent(app, "clock", "Clock", "https://clock.example/", "https://clock.example", emptyList(), false),
        ).setup().get()
        waitFor { consent.isFinishing }
        val next = shadowOf(consent).nextStartedActivity
        assertEquals(WebViewHostActivity::class.java.name, next.component!!.className)
        assertEquals("bundled:clock", next.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
    }
}
