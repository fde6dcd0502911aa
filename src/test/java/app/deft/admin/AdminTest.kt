package app.deft.admin

import android.app.admin.DevicePolicyManager
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeService
import app.deft.bridge.RunContext
import app.deft.catalog.Capability
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @After
    fun stop() = SystemFixtures.stopAll()

    private fun BridgeService.call(id: String, method: String): String = runBlocking {
        val webApp = app.repository.getApp(id)!!
        when (val o = invoke(webApp, method, JsonObject(emptyMap()), webApp.origin, false, Capability.BACKGROUND, RunContext.RUN)) {
            is BridgeOutcome.Ok -> o.value.toString()
            is BridgeOutcome.Err -> o.code
        }
    }

    @Test
    fun theLockFollowsTheDeviceAdminStatus() {
        SystemFixtures.install("web:lock", Capability.DEVICE_ADMIN)
        val svc = SystemFixtures.bridge()
        assertEquals("""{"active":false}""", svc.call("web:lock", "admin.status"))
        assertEquals("os_permission_missing", svc.call("web:lock", "admin.lockNow"))
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(DeftDeviceAdminReceiver.component(app))
        assertEquals("""{"active":true}""", svc.call("web:lock", "admin.status"))
        assertEquals("""{"locked":true}""", svc.call("web:lock", "admin.lockNow"))
        assertEquals("in_use", svc.call("web:lock", "admin.lockNow"))
        // The slot moves to the app granted last; the one before is refused.
        Thread.sleep(5)
        SystemFixtures.install("web:lock2", Capability.DEVICE_ADMIN)
        assertEquals("not_granted", svc.call("web:lock", "admin.status"))
    }
}
