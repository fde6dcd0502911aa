package app.deft.ui.special

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.deft.bridge.BridgeConfirms
import app.deft.bridge.ConfirmChoice
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.ui.confirm.ConfirmActivity
import app.deft.ui.host.HostFixtures
import app.deft.ui.host.HostFixtures.Page
import app.deft.ui.host.HostFixtures.app
import app.deft.ui.host.HostFixtures.bridge
import app.deft.ui.host.HostFixtures.host
import app.deft.ui.host.HostFixtures.install
import app.deft.ui.host.HostFixtures.openHost
import app.deft.ui.host.HostFixtures.started
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpecialGrantActivityTest {
    // Effects run on the test's scheduler, on the main thread, as they do on a device: with the
    // rule's default unconfined dispatcher a step loaded on IO could come back on the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() = HostFixtures.stopAll()

    private fun idle() {
        HostFixtures.idle()
        compose.waitForIdle()
    }

    /** Polls [done] while background work, the main looper and the screen's effects run. */
    private fun waitFor(done: () -> Boolean) = HostFixtures.waitFor { compose.mainClock.advanceTimeByFrame(); done() }

    private fun grant(id: String, cap: Capability) = runBlocking { app.repository.grantsForApp(id) }.single { it.capability == cap.id }

    @Test
    fun aPageAskingForSpecialAccessGetsItsSheetAndTheRefusalIsKept() {
        install("web:notes", Capability.CLIPBOARD_WATCH, granted = false)
        runBlocking { app.repository.setGrant("web:notes", Capability.CLIPBOARD_WATCH, GrantLevel.DENIED, false) }
        bridge()
        val scenario = openHost(WebViewHostActivity.intent(app, "web:notes"))
        val hosted = host(scenario)
        val page = Page(scenario, "https://notes.example")
        page.send("""{"type":"hello"}""")
        // The user taps the page, which then asks for the capability.
        val now = SystemClock.uptimeMillis()
        hosted.webView!!.dispatchTouchEvent(MotionEvent.obtain(now - 50, now - 50, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        hosted.webView!!.dispatchTouchEvent(MotionEvent.obtain(now - 50, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        page.send("""{"type":"invoke","id":"1","method":"clipboard.watchStart","args":{}}""")

        var sheet: android.content.Intent? = null
        waitFor {
            sheet = shadowOf(hosted).peekNextStartedActivity()
            sheet?.component?.className == SpecialGrantActivity::class.java.name
        }
        val grantScreen = ActivityScenario.launch<SpecialGrantActivity>(sheet)
        idle()
        // Room answers on its IO thread.
        waitFor { compose.onAllNodesWithText("Field Notes wants to use Watch what you copy").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Don't ask again").performScrollTo().performClick()
        waitFor { grant("web:notes", Capability.CLIPBOARD_WATCH).deniedByUser }
        grantScreen.close()
        val result = page.await("result", "id", "1")
        assertEquals("false", result["ok"]!!.jsonPrimitive.content)
        assertEquals("not_granted", result["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun allowingAfterTheScreenLockConfirmationGrantsTheAccess() {
        install("web:notes", Capability.CLIPBOARD_WATCH, granted = false)
        val scenario = ActivityScenario.launch<SpecialGrantActivity>(
            SpecialGrantActivity.intent(app, "web:notes", Capability.CLIPBOARD_WATCH),
        )
        idle()
        // Room answers on its IO thread.
        waitFor { compose.onAllNodesWithText("Special permission for Field Notes").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Allow").performScrollTo().performClick()
        var confirm: android.content.Intent? = null
        waitFor {
            scenario.onActivity { confirm = confirm ?: runCatching { started(ConfirmActivity::class.java) { shadowOf(it).nextStartedActivity } }.getOrNull() }
            confirm != null
        }
        BridgeConfirms.complete(confirm!!.getStringExtra("requestId")!!, ConfirmChoice.ALLOW)
        waitFor { runBlocking { app.repository.grantLevel("web:notes", Capability.CLIPBOARD_WATCH) } == GrantLevel.WHILE_USING }
    }

    @Test
    fun accessHeldByAnotherAppIsNotOffered() {
        install("web:tracker", Capability.USAGE_READ, name = "Tracker")
        install("web:notes", Capability.USAGE_READ, granted = false)
        ActivityScenario.launch<SpecialGrantActivity>(SpecialGrantActivity.intent(app, "web:notes", Capability.USAGE_READ))
        idle()
        waitFor { runCatching { compose.onNodeWithText("Tracker has this. Remove it there first.").assertExists() }.isSuccess }
        compose.onNodeWithText("Allow").assertDoesNotExist()
        assertTrue(runBlocking { app.repository.grantsForApp("web:notes") }.isEmpty())
    }
}
