package app.deft.bridge

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.AlarmEntity
import app.deft.data.InstalledWebApp
import app.deft.data.WebAppEntity
import app.deft.data.capabilityIdsJson
import app.deft.ui.confirm.ConfirmActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private lateinit var controller: ServiceController<BridgeService>
    private lateinit var service: BridgeService
    private val repo get() = DeftApp.instance.repository
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The page's end of the `jsBridge` channel: the frames the bridge posts back. */
    private class Page : JavaScriptReplyProxy() {
        private val frames = LinkedBlockingQueue<JsonObject>()
        override fun postMessage(message: String) {
            frames.add(Json.parseToJsonElement(message).jsonObject)
        }
        override fun postMessage(arrayBuffer: ByteArray) {}

        fun next(type: String): JsonObject {
            while (true) {
                val frame = frames.poll(10, TimeUnit.SECONDS) ?: error("no $type frame")
                if (frame["type"]?.jsonPrimitive?.content == type) return frame
            }
        }

        fun none(): Boolean = frames.poll(300, TimeUnit.MILLISECONDS) == null
    }

    @Before
    fun start() {
        controller = Robolectric.buildService(BridgeService::class.java).create()
        service = controller.get()
    }

    @After
    fun stop() {
        controller.destroy()
    }

    private fun install(id: String, vararg caps: Capability): InstalledWebApp = runBlocking {
        val origin = "https://$id.apps.test"
        DeftApp.instance.database.webApps().upsert(
            WebAppEntity(id, id, "$origin/index.html", origin, "$origin/manifest.json", capabilityIdsJson(caps.toList())),
        )
        repo.getApp(id)!!
    }

    /** A connected page of [app]: the bridge, with the service, after the client's hello. */
    private fun open(app: InstalledWebApp, granted: Set<String>, register: Boolean = false): Pair<DeftJsBridge, Page> {
        val bridge = DeftJsBridge(app, granted, scope)
        bridge.service = service
        if (register) service.registerSink(bridge)
        val page = Page()
        send(bridge, page, app, """{"type":"hello"}""")
        page.next("ready")
        return bridge to page
    }

    private fun send(bridge: DeftJsBridge, page: Page, app: InstalledWebApp, frame: String) =
        bridge.onWebMessage(frame, app.origin, true, page)

    private fun invoke(bridge: DeftJsBridge, page: Page, app: InstalledWebApp, method: String, args: String): JsonObject {
        send(bridge, page, app, """{"type":"invoke","id":"c1","method":"$method","args":$args}""")
        return page.next("result").also { assertEquals("c1", it["id"]!!.jsonPrimitive.content) }
    }

    private fun code(result: JsonObject) = result["error"]!!.jsonObject["code"]!!.jsonPrimitive.content

    @Test
    fun theStartedServiceRunsInTheForeground() {
        controller.startCommand(0, 1)
        assertEquals("App connections", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(service, BridgeService.instanceOrNull())
    }

    @Test
    fun aFrameFromThePageRunsItsModuleAndIsAnswered() {
        val app = install("clock", Capability.ALARMS)
        val (bridge, page) = open(app, setOf("alarms"))
        val at = System.currentTimeMillis() + 3_600_000
        val result = invoke(bridge, page, app, "alarms.schedule", """{"triggerAt":$at,"title":"Tea","body":"Brewed"}""")
        assertTrue(result.toString(), result["ok"]!!.jsonPrimitive.boolean)
        val id = result["value"]!!.jsonObject["id"]!!.jsonPrimitive.content
        assertEquals(listOf(id), runBlocking { repo.alarmsForApp(app.id) }.map { it.id })
    }

    @Test
    fun aCallWithoutItsGrantIsRefused() {
        val app = install("clock", Capability.ALARMS)
        // The page's own gate: a capability it was not given.
        val (gated, gatedPage) = open(app, emptySet())
        assertEquals("not_granted", code(invoke(gated, gatedPage, app, "alarms.list", "{}")))
        // The service's gate: the user has since turned the grant off.
        runBlocking { repo.setGrant(app.id, Capability.ALARMS, GrantLevel.DENIED) }
        val (stale, stalePage) = open(app, setOf("alarms"))
        val at = System.currentTimeMillis() + 3_600_000
        val result = invoke(stale, stalePage, app, "alarms.schedule", """{"triggerAt":$at,"title":"T","body":"B"}""")
        assertEquals("not_granted", code(result))
        assertTrue(runBlocking { repo.alarmsForApp(app.id) }.isEmpty())
    }

    @Test
    fun callsThatBreakARuleNeverReachTheirModule() = runBlocking {
        val app = install("tools", Capability.ALARMS, Capability.INTENTS_OPEN)
        suspend fun code(method: String, args: JsonObject, origin: String = app.origin, background: Boolean = false) =
            (service.invoke(app, method, args, origin, background, Capability.BACKGROUND, RunContext.RUN) as BridgeOutcome.Err).code
        val empty = JsonObject(emptyMap())
        assertEquals("origin_mismatch", code("alarms.list", empty, origin = "https://other.apps.test"))
        assertEquals("unsupported", code("nope.method", empty))
        assertEquals("invalid_args", code("alarms.schedule", buildJsonObject { put("title", "T") }))
        // A background run can't open another app's screen.
        assertEquals("needs_foreground", code("intents.open", buildJsonObject { put("url", "https://example.com") }, background = true))
    }

    @Test
    fun aConfirmEachCallAsksTheUserAndStopsOnNo() = runBlocking {
        val app = install("texts", Capability.SMS_SEND)
        val args = buildJsonObject { put("to", "+15550100"); put("body", "hi") }
        val call = async(Dispatchers.IO) {
            service.invoke(app, "sms.send", args, app.origin, false, Capability.BACKGROUND, RunContext.RUN)
        }
        val app0 = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var prompt = app0.nextStartedActivity
        while (prompt == null) {
            Thread.sleep(20)
            prompt = app0.nextStartedActivity
        }
        assertEquals(ConfirmActivity::class.java.name, prompt.component!!.className)
        assertEquals("Send SMS to +15550100:\nhi", prompt.getStringExtra("message"))
        // A rotation while the question shows asks it again on the new screen.
        val activity = Robolectric.buildActivity(ConfirmActivity::class.java, prompt).setup().recreate().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertEquals(BridgeOutcome.Err("cancelled", "User denied this action"), call.await())
    }

    @Test
    fun eventsReachASubscribedPageAndWaitForAnAppWithNone() = runBlocking {
        val live = install("live", Capability.ALARMS)
        val (bridge, page) = open(live, setOf("alarms"), register = true)
        send(bridge, page, live, """{"type":"subscribe","event":"alarms.fired","id":"s1"}""")
        service.emit(live.id, "alarms.fired", """{"id":"a1"}""")
        val event = page.next("event")
        assertEquals("alarms.fired", event["name"]!!.jsonPrimitive.content)
        assertEquals("a1", event["payload"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        // An event none of its grants covers is not delivered.
        service.emit(live.id, "sms.received", "{}")
        assertTrue(page.none())

        val away = install("away", Capability.ALARMS)
        service.emit(away.id, "alarms.fired", """{"id":"a2"}""")
        assertEquals(listOf("alarms.fired"), DeftApp.instance.database.pendingEvents().forApp(away.id).map { it.event })
        val (later, laterPage) = open(away, setOf("alarms"), register = true)
        send(later, laterPage, away, """{"type":"subscribe","event":"alarms.fired","id":"s1"}""")
        assertEquals("a2", laterPage.next("event")["payload"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertTrue(DeftApp.instance.database.pendingEvents().forApp(away.id).isEmpty())
    }

    @Test
    fun aFiredAlarmIsShownAndKeptForItsApp() = runBlocking {
        val app = install("clock", Capability.ALARMS)
        repo.insertAlarm(AlarmEntity("a3", app.id, System.currentTimeMillis(), "Tea", "Brewed", null))
        val context = ApplicationProvider.getApplicationContext<Context>()
        BridgeService.alarmFired(context, app.id, "a3")
        val events = DeftApp.instance.database.pendingEvents()
        repeat(200) { if (events.forApp(app.id).isEmpty()) Thread.sleep(20) }
        assertEquals("alarms.fired", events.forApp(app.id).single().event)
        assertEquals(null, repo.getAlarm("a3"))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertNotNull(shown.singleOrNull { it.extras.getString("android.title") == "Tea" })
    }
}
