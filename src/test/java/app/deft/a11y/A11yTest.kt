package app.deft.a11y

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeService
import app.deft.bridge.RunContext
import app.deft.catalog.Capability
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class A11yTest {
    /** A11yGuard is one per JVM: guarded screens that other test classes left started would hold it up. */
    @Before
    fun clearGuard() {
        ReflectionHelpers.getStaticField<MutableSet<*>>(A11yGuard::class.java, "started").clear()
        ReflectionHelpers.getStaticField<MutableSet<*>>(A11yGuard::class.java, "homeStarted").clear()
    }

    @After
    fun stop() = SystemFixtures.stopAll()

    private fun BridgeService.call(method: String, vararg args: Pair<String, String>): BridgeOutcome = runBlocking {
        val webApp = app.repository.getApp("web:helper")!!
        val json = JsonObject(args.associate { (k, v) -> k to JsonPrimitive(v) })
        invoke(webApp, method, json, webApp.origin, false, Capability.BACKGROUND, RunContext.RUN)
    }

    @Test
    fun theHolderReadsTheScreenAndActsOnIt() {
        SystemFixtures.install("web:helper", Capability.ACCESSIBILITY)
        val svc = SystemFixtures.bridge()
        assertEquals("unsupported", (svc.call("a11y.global", "action" to "back") as BridgeOutcome.Err).code)
        val controller = Robolectric.buildService(DeftAccessibilityService::class.java).create()
        val a11y = controller.get()
        // The system connects the service; onServiceConnected is its protected hook.
        DeftAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        val root = AccessibilityNodeInfo.obtain().apply { text = "Send"; isClickable = true }
        shadowOf(a11y).setRootInActiveWindow(root)
        val tree = svc.call("a11y.windowTree") as BridgeOutcome.Ok
        assertTrue(tree.value.toString(), tree.value.toString().contains("\"text\":\"Send\""))
        assertEquals(BridgeOutcome.Ok(), svc.call("a11y.perform", "nodeId" to "n0", "action" to "click"))
        assertEquals("invalid_args", (svc.call("a11y.perform", "nodeId" to "n9", "action" to "click") as BridgeOutcome.Err).code)
        svc.call("a11y.global", "action" to "back")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(a11y).globalActionsPerformed)
        controller.destroy()
    }
}
