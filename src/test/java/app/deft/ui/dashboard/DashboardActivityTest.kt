package app.deft.ui.dashboard

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.WebAppEntity
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard's jobs, driven through DashboardActivity as the home screen opens it. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = DeftApp.instance
    private val notes = WebAppEntity(
        id = "web:notes",
        name = "Field Notes",
        startUrl = "https://notes.example/",
        origin = "https://notes.example",
        manifestUrl = "https://notes.example/manifest.json",
        requiredCapabilitiesJson = """["camera"]""",
    )

    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    private fun install() = runBlocking { app.database.webApps().upsert(notes) }

    private fun open(tab: String? = null): ActivityScenario<DashboardActivity> =
        ActivityScenario.launch<DashboardActivity>(DashboardActivity.intent(app, tab)).also { idle() }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Polls [done] while the IO work and the main looper run. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Waits for [text], which Room's flows bring in from their IO thread. */
    private fun shown(text: String) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eachTabShowsItsData() {
        install()
        runBlocking {
            app.repository.log(notes.id, "bridge", "camera", "camera.capture", "ok")
            app.repository.log(notes.id, "bridge", "camera", "camera.capture", "denied")
        }
        open()
        shown("Field Notes")
        compose.onNodeWithText("Workspaces").performClick()
        idle()
        compose.onNodeWithText("Import ZIP").assertExists()
        compose.onNodeWithText("Config").performClick()
        idle()
        compose.onNodeWithText("Save shell").assertExists()
        compose.onNodeWithText("Activity").performClick()
        idle()
        // The summary counts granted calls only; the rows below show every outcome. The log comes from Room's IO thread.
        shown("Used camera from Field Notes 1 times today")
        compose.onNodeWithText("camera was denied", substring = true).assertExists()
    }

    @Test
    fun grantChipStoresTheLevel() {
        install()
        open("apps")
        shown("while using")
        compose.onNodeWithText("while using").performClick()
        waitFor { runBlocking { app.repository.grantLevel(notes.id, Capability.CAMERA) } == GrantLevel.WHILE_USING }
    }

    @Test
    fun uninstallAsksThenRemovesTheApp() {
        install()
        open()
        shown("Uninstall")
        compose.onNodeWithText("Uninstall").performClick()
        idle()
        compose.onNode(hasText("Uninstall") and hasAnyAncestor(isDialog())).performClick()
        waitFor { runBlocking { app.repository.get(notes.id) } == null }
    }

    @Test
    fun savedShellSettingReloadsTheConfig() {
        open("config")
        compose.onNodeWithText("recents_count").performScrollTo().performTextReplacement("6")
        compose.onNodeWithText("Save shell").performScrollTo().performClick()
        waitFor { app.configStore.config.value.shell.recentsCount == 6 }
        assertTrue(app.configStore.read("shell.toml").contains("recents_count = 6"))
    }

    @Test
    fun badApiKeyIsRefused() {
        open("config")
        compose.onNodeWithText("new key").performScrollTo().performTextInput("not a key")
        compose.onNodeWithText("Store key").performScrollTo().performClick()
        idle()
        compose.onNodeWithText("That does not look like an API key.").assertExists()
    }
}
