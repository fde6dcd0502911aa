package app.deft.webview

import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostEventsTest {
    @Test
    fun foregroundAndMediaEventsWaitForTheAppWhenNoBridgeRuns() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<DeftApp>()
        assertNull(BridgeService.instanceOrNull())
        WebViewHostRuntime.fgsStopped("myapp:player", "{\"reason\":\"user\"}")
        WebViewHostRuntime.mediaAction("myapp:player", "{\"action\":\"play\"}")
        val queued = app.repository.drainEvents("myapp:player")
        assertEquals(listOf("fgs.stopped" to "{\"reason\":\"user\"}", "media.action" to "{\"action\":\"play\"}"),
            queued.map { it.event to it.payloadJson })
    }
}
