package app.deft.ui.home

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.data.WebAppEntity
import app.deft.host.freeComposeDispatcher
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import app.deft.ui.host.WebViewHostActivity
import app.deft.ui.setup.SetupActivity
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The HOME activity as the launcher intent starts it, on DeftApp's own fresh database. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<DeftApp>()
    private val homeIntent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app, HomeActivity::class.java.name)

    @Before
    fun setUp() {
        freeComposeDispatcher()
        AndroidKeyStoreStandIn.install()
        app.getSharedPreferences(SetupActivity.PREFS, Context.MODE_PRIVATE).edit().putBoolean(SetupActivity.DONE, true).commit()
    }

    /** Activities this test started; destroyed after it, so no composition outlives the test. */
    private val started = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        started.asReversed().forEach { it.close() }
    }

    private fun start(): ActivityController<HomeActivity> {
        val controller = Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup()
        started += controller
        settle()
        return controller
    }

    /** Lets the looper run past the 450 ms gesture guard of onResume, then lets Compose settle. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.waitForIdle()
    }

    private fun toAllApps() {
        compose.onNodeWithText("Ask AI...").performTouchInput { swipeLeft() }
        settle()
    }

    @Test
    fun appStartsWithAFreshDatabaseAndShowsBothPages() {
        runBlocking { assertTrue(app.repository.allApps().isEmpty()) }
        start()
        compose.onNodeWithText("Ask AI...").assertExists()
        toAllApps()
        compose.onNodeWithText("Dashboard").assertExists()
        compose.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun firstRunOpensSetupAndDoneReturnsHome() {
        app.getSharedPreferences(SetupActivity.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        start()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, next).setup().also { started += it }
        compose.onNodeWithText("Level 1: home app only").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        assertTrue(setup.get().isFinishing)
        assertFalse(SetupActivity.needed(setup.get()))
    }

    @Test
    fun allAppsListLaunchesWebAndNativeApps() {
        runBlocking {
            app.database.webApps().upsert(
                WebAppEntity("web:notes", "Notes", "https://notes.example/", "https://notes.example",
                    "https://notes.example/manifest.json", "[]"),
            )
        }
        // The all-apps list shows the label LauncherApps reports.
        val maps = addLauncherActivity("com.example.maps", "com.example.maps.Main", "Maps")
        // NativeDrawer is process-wide and was warmed by an earlier test's DeftApp: warm it anew,
        // as a fresh process would, so it lists this test's launcher activities.
        ReflectionHelpers.setField(NativeDrawer, "started", false)
        NativeDrawer.warm(app)
        start()
        toAllApps()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists(maps) && compose.onAllNodesWithTextExists("Notes") }

        compose.onNodeWithText("Notes").performClick()
        val web = nextStarted()
        assertEquals(WebViewHostActivity::class.java.name, web.component?.className)

        compose.onNodeWithText(maps).performClick()
        val native = nextStarted()
        assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), native.component)
        // Both launches land in the recents the dock shows.
        compose.waitUntil(5_000) { runBlocking { recentKeys() }.size == 2 }
    }

    @Test
    fun searchFiltersTheApps() {
        runBlocking {
            for ((id, name) in listOf("a" to "Notes", "b" to "Weather")) {
                app.database.webApps().upsert(
                    WebAppEntity(id, name, "https://$id.example/", "https://$id.example", "https://$id.example/manifest.json", "[]"),
                )
            }
        }
        start()
        // A drag down from the ask bar pulls search past its snap point.
        compose.onNodeWithText("Ask AI...").performTouchInput { swipeDown(startY = top, endY = top + 400f) }
        settle()
        compose.onNode(hasSetTextAction()).performTextInput("wea")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Weather") }
        compose.onNodeWithText("Notes").assertDoesNotExist()
    }

    @Test
    fun homePressReturnsToTheFirstPage() {
        val controller = start()
        toAllApps()
        compose.onNodeWithText("Dashboard").assertExists()
        controller.newIntent(homeIntent)
        settle()
        compose.onNodeWithText("Ask AI...").assertExists()
        compose.onNodeWithText("Dashboard").assertDoesNotExist()
    }

    @Test
    fun dictateOpensTheAgentListeningAndPutsTheWordsInTheDraft() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        compose.onNodeWithContentDescription("Dictate").performClick()
        settle()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("water the plants")) }
        shadowOf(recognizer).triggerOnResults(results)
        settle()
        compose.onNode(hasSetTextAction() and hasText("water the plants")).assertExists()
    }

    @Test
    fun theAgentPageComesBackAfterARecreate() {
        val controller = start()
        compose.onNodeWithText("Ask AI...").performClick()
        settle()
        compose.onNodeWithText("Ask the agent").assertExists()
        controller.recreate()
        settle()
        compose.onNodeWithText("Ask the agent").assertExists()
    }

    @Test
    fun urlAppsNoticeDismisses() {
        val prefs = app.getSharedPreferences("fl_storage", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("removed_url_apps_notice", false).commit()
        start()
        compose.onNodeWithText("Apps added by URL were removed.").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Apps added by URL were removed.").assertDoesNotExist()
        assertTrue(prefs.getBoolean("removed_url_apps_notice", false))
    }

    @Test
    fun aCanvasPageLoadedAfterAThemeChangeGetsTheNewColors() {
        val home = start().get()
        fun canvas(): WebView = generateSequence(listOf<View>(home.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().first()
        fun pageStartBackground(): String {
            shadowOf(canvas()).webViewClient.onPageStarted(canvas(), null, null)
            return Regex("var bg = '([^']*)'").find(shadowOf(canvas()).lastEvaluatedJavascript)!!.groupValues[1]
        }
        val before = pageStartBackground()
        app.configStore.setTheme("violet", "dark")
        settle()
        assertNotEquals(before, pageStartBackground())
    }

    /** The next activity started; a web app's grants are read off the main thread first. */
    private fun nextStarted(): Intent {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        error("no activity started")
    }

    private suspend fun recentKeys(): List<String> = app.repository.observeRecentLaunches().first().map { it.key }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String): Boolean =
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** A launcher activity of another package, as LauncherApps lists it. */
    private fun addLauncherActivity(pkg: String, cls: String, label: String): String {
        val info = ActivityInfo().apply {
            packageName = pkg
            name = cls
            nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val incremental = Class.forName("android.content.pm.IncrementalStatesInfo")
        val internal = ReflectionHelpers.callConstructor(
            internalClass,
            ClassParameter.from(ActivityInfo::class.java, info),
            ClassParameter(incremental, null),
            ClassParameter.from(android.os.UserHandle::class.java, Process.myUserHandle()),
        )
        val launcherInfo = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, app),
            ClassParameter(internalClass, internal),
        )
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), launcherInfo)
        return launcherInfo.label.toString()
    }
}
