package app.deft.agent

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.host.freeComposeDispatcher
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import app.deft.ui.agent.AgentPanel
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Turns from AgentSession.send through the model client to the stand-in model server
 * (stubs/model-server, on 127.0.0.1, named by agent.toml's api_base) and back into the Home tab,
 * whose file tools work on the home canvas.
 */
@RunWith(RobolectricTestRunner::class)
class AgentTurnTest {
    private val app get() = ApplicationProvider.getApplicationContext<DeftApp>()
    private val tabId = "home"

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        freeComposeDispatcher()
        AndroidKeyStoreStandIn.install()
        pointAt("/v1")
        assertEquals(AgentKeyStore.SetOutcome.Stored, AgentKeyStore.set(app, "stand-in-key"))
    }

    /** AgentSession and the key store outlive the test's app: the Home tab's turn state and the key go. */
    @After
    fun tearDown() {
        @Suppress("UNCHECKED_CAST")
        val runtimes = AgentSession::class.java.getDeclaredField("runtimes").apply { isAccessible = true }.get(AgentSession)
        (runtimes as MutableMap<String, Any>).clear()
        AgentSession.select(tabId)
        AgentKeyStore.clear(app)
    }

    @Test
    fun textReplyShowsInTab() {
        val view = turn { AgentSession.send(app, "hello from the test", tabId) }
        assertNull(view.error)
        assertEquals("hello from the test", view.lines.first { it.role == "user" }.text)
        assertEquals("You wrote 4 words: hello from the test", view.lines.last { it.role == "assistant" }.text)
        // The "Thinking…" placeholder is gone once the turn ends.
        assertTrue(view.lines.none { it.role == "reasoning" })
    }

    @Test
    fun panelSendsAndShowsTheReply() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent { AgentPanel(open = true, focusInput = false, hasApiKey = true, onClose = {}, onOpenSettings = {}, onFocusHandled = {}) }
            }
            compose.onNodeWithText("Ask the agent").performTextInput("hello panel")
            turn { compose.onNodeWithText("Send").performClick() }
            compose.onNodeWithText("You wrote 2 words: hello panel").assertExists()
        }
    }

    @Test
    fun readToolRunsAndIsAnswered() {
        val view = turn { AgentSession.send(app, "files.list", tabId) }
        assertNull(view.error)
        assertTrue(view.lines.any { it.role == "tool" && it.text.startsWith("files.list") })
        // The final text is built from the tool's real result: the canvas's first entry.
        val first = app.homeCanvas.list(".").lines().first()
        assertEquals("files.list answered", view.lines.last { it.role == "assistant" }.text.substringBefore(" ("))
        assertTrue(view.lines.last { it.role == "assistant" }.text.endsWith(first))
    }

    @Test
    fun writeToolWaitsForApplyThenRunsOrIsRejected() {
        val dir = app.homeCanvas.dir()
        File(dir, "a.txt").writeText("a")
        File(dir, "b.txt").writeText("b")
        var view = turn { AgentSession.send(app, "files.delete {\"path\":\"a.txt\"}", tabId) }
        assertEquals(listOf("files.delete"), view.pendingTools.map { it.call.function.name })
        assertTrue(File(dir, "a.txt").exists())

        view = turn { AgentSession.apply(app) }
        assertFalse(File(dir, "a.txt").exists())
        assertTrue(view.pendingTools.isEmpty())
        assertEquals("files.delete answered (1 lines): deleted a.txt", view.lines.last { it.role == "assistant" }.text)

        turn { AgentSession.send(app, "files.delete {\"path\":\"b.txt\"}", tabId) }
        view = turn { AgentSession.reject(app) }
        assertTrue(File(dir, "b.txt").exists())
        assertEquals("files.delete answered (1 lines): rejected by user", view.lines.last { it.role == "assistant" }.text)
    }

    @Test
    fun aQuestionBesideAWriteIsAnsweredSoTheTurnGoesOnAfterApply() {
        File(app.homeCanvas.dir(), "a.txt").writeText("a")
        var view = turn { AgentSession.send(app, "files.delete {\"path\":\"a.txt\"} question {\"prompt\":\"Go on?\",\"options\":[\"yes\",\"no\"]}", tabId) }
        assertEquals(listOf("files.delete"), view.pendingTools.map { it.call.function.name })
        // The model's next request must carry a result for both calls of the reply.
        view = turn { AgentSession.apply(app) }
        assertNull(view.error)
        assertEquals("files.delete answered (1 lines): deleted a.txt", view.lines.last { it.role == "assistant" }.text)
    }

    @Test
    fun noKeyIsReported() {
        AgentKeyStore.clear(app)
        assertFalse(AgentKeyStore.hasKey(app))
        val view = turn { AgentSession.send(app, "hello", tabId) }
        assertEquals("NO_KEY", view.error?.code)
    }

    @Test
    fun serverErrorIsShown() {
        pointAt("/missing")
        val view = turn { AgentSession.send(app, "hello", tabId) }
        assertEquals("HTTP_404", view.error?.code)
        assertTrue(view.error!!.display().contains("no route /missing/chat/completions"))
    }

    @Test
    fun longToolResultIsCutAndKeptWhole() {
        File(app.homeCanvas.dir(), "big.txt").writeText((1..3000).joinToString("\n") { "line $it" })
        val view = turn { AgentSession.send(app, "files.read {\"path\":\"big.txt\"}", tabId) }
        assertNull(view.error)
        val dumps = File(app.filesDir, "deft/agent/sessions").walk().filter { it.parentFile?.name == "tool-out" }.toList()
        assertEquals(1, dumps.size)
        assertTrue(dumps[0].readText().endsWith("line 3000"))
    }

    @Test
    fun invalidKeyIsNotStored() {
        AgentKeyStore.clear(app)
        assertEquals(AgentKeyStore.SetOutcome.InvalidKey, AgentKeyStore.set(app, "has a space"))
        assertNull(AgentKeyStore.get(app))
    }

    private fun pointAt(path: String) =
        app.configStore.write("agent.toml", "api_base = \"http://127.0.0.1:$port$path\"\nmodel = \"stand-in\"\n")

    /** Runs [start] and lets the main looper run until the tab is idle again. */
    private fun turn(start: () -> Unit): AgentTabView {
        start()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = AgentSession.tabs.value.first { it.id == tabId }
            if (!view.busy) return view
            Thread.sleep(10)
        }
        throw AssertionError("the turn did not end")
    }

    companion object {
        private lateinit var server: Process
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = ProcessBuilder("python3", "stubs/model-server/server.py", "--port", "0").redirectErrorStream(true).start()
            port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').toInt()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.destroy()
    }
}
