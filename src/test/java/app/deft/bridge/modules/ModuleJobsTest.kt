package app.deft.bridge.modules

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Environment
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeService
import app.deft.bridge.RunContext
import app.deft.bridge.UserGesture
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.InstalledWebApp
import app.deft.data.WebAppEntity
import app.deft.data.capabilityIdsJson
import app.deft.ui.host.WebViewHostActivity
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import app.deft.workspace.MyAppsStore
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * One job per module, called the way a page's frame reaches it: BridgeService.invoke for an
 * installed app that declares the capability, with the app open in WebViewHostActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    private val ctx: DeftApp = ApplicationProvider.getApplicationContext()
    private lateinit var service: BridgeService
    private lateinit var app: InstalledWebApp

    @Before
    fun setUp() {
        // Robolectric has no AndroidKeyStore; keys and the launcher secret live in the stand-in.
        AndroidKeyStoreStandIn.install()
        service = Robolectric.buildService(BridgeService::class.java).create().get()
        app = install()
    }

    /** A fresh app per call: surfaces and module state are keyed by app id and outlive a test. */
    private fun install(): InstalledWebApp = runBlocking {
        val id = "modtest${System.nanoTime()}"
        val origin = MyAppsStore.originFor(id)
        val caps = listOf(
            Capability.TORCH, Capability.CLIPBOARD_READ, Capability.SENSORS, Capability.AUDIO_CONTROL,
            Capability.DND, Capability.DISPLAY, Capability.WIDGETS, Capability.INTENTS_OPEN,
            Capability.NOTIFICATIONS_POST, Capability.ALARMS, Capability.NETWORK_OPEN, Capability.FILES_READ,
            Capability.FILES_WRITE, Capability.CONTACTS_READ, Capability.CALENDAR_WRITE, Capability.KEYSTORE,
            Capability.SYSTEM_STATS, Capability.TTS, Capability.DEVICE_ID, Capability.PIP,
        )
        ctx.database.webApps().upsert(
            WebAppEntity(id, "Mod Test", "$origin/", origin, "$origin/manifest.json", capabilityIdsJson(caps)),
        )
        // As the consent sheet leaves it: every declared capability allowed.
        caps.forEach { ctx.repository.setGrant(id, it, GrantLevel.WHILE_USING) }
        ctx.repository.getApp(id)!!
    }

    /** The app's page, open on screen: the host registers itself as the app's surface. */
    private fun open(): ActivityController<WebViewHostActivity> =
        Robolectric.buildActivity(WebViewHostActivity::class.java, WebViewHostActivity.intent(ctx, app.id)).setup()
            .also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the call off the main thread, as a page's frame arrives on a device. */
    private fun launch(method: String, args: String = "{}", from: InstalledWebApp = app): Deferred<BridgeOutcome> {
        val json = Json.parseToJsonElement(args).jsonObject
        return CoroutineScope(Dispatchers.IO).async {
            service.invoke(from, method, json, from.origin, false, Capability.BACKGROUND, RunContext.RUN)
        }
    }

    /** Keeps the main looper turning until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            idle()
            Thread.sleep(2)
        }
    }

    private fun call(method: String, args: String = "{}", from: InstalledWebApp = app): BridgeOutcome {
        val result = launch(method, args, from)
        idleUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun ok(outcome: BridgeOutcome): BridgeOutcome.Ok {
        assertTrue("expected Ok, got $outcome", outcome is BridgeOutcome.Ok)
        return outcome as BridgeOutcome.Ok
    }

    private fun code(outcome: BridgeOutcome): String = (outcome as? BridgeOutcome.Err)?.code ?: "ok"

    private fun obj(outcome: BridgeOutcome): JsonObject = ok(outcome).value.jsonObject

    @Test
    fun torchFollowsTheAppOnScreen() {
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val cameras = ctx.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", camera)
        assertEquals("unsupported", code(call("torch.set", """{"on":true}""")))

        val page = open()
        assertEquals("true", obj(call("torch.set", """{"on":true}"""))["on"]!!.jsonPrimitive.content)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        // Leaving the screen switches the app's light off.
        page.pause().stop().destroy()
        idle()
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun clipboardReadNeedsATapInTheApp() {
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("l", "copied"))
        open()
        assertEquals("cancelled", code(call("clipboard.readText")))
        UserGesture.tapped(app.id)
        assertEquals("copied", obj(call("clipboard.readText"))["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun sensorsListNamesTheSensorsThePhoneHas() {
        shadowOf(ctx.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        open()
        val sensors = ok(call("sensors.list")).value as JsonArray
        assertEquals("accelerometer", sensors.single().jsonObject["type"]!!.jsonPrimitive.content)
    }

    @Test
    fun audioSetVolumeMovesTheStream() {
        open()
        ok(call("audio.setVolume", """{"stream":"music","value":"3"}"""))
        assertEquals(3, ctx.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("invalid_args", code(call("audio.setVolume", """{"stream":"radio","value":"3"}""")))
    }

    @Test
    fun dndSetNeedsAccessThenSetsTheFilter() {
        val notifications = ctx.getSystemService(NotificationManager::class.java)!!
        open()
        assertEquals("os_permission_missing", code(call("dnd.set", """{"filter":"none"}""")))
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        ok(call("dnd.set", """{"filter":"none"}"""))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
    }

    @Test
    fun displaySecureFlagsTheHostWindow() {
        val page = open()
        ok(call("display.secure", """{"on":true}"""))
        assertTrue(page.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun widgetsUpdateShowsACardThatListFinds() {
        ok(call("widgets.update", """{"id":"w1","title":"Hello","text":"World"}"""))
        val cards = ok(call("widgets.list")).value as JsonArray
        assertEquals("w1", cards.single().jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun intentsOpenHandsTheLinkToAChooser() {
        ok(call("intents.open", """{"url":"https://example.com/a"}"""))
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        assertEquals("invalid_args", code(call("intents.open", """{"url":"javascript:alert(1)"}""")))
    }

    @Test
    fun notifyPostShowsANotification() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ok(call("notify.post", """{"id":"n1","title":"Hi","body":"there"}"""))
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun alarmsAreScheduledListedAndCancelled() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val before = alarms.scheduledAlarms.size
        val at = System.currentTimeMillis() + 3_600_000
        val id = obj(call("alarms.schedule", """{"triggerAt":$at,"title":"Wake","body":"up"}"""))["id"]!!.jsonPrimitive.content
        assertEquals(before + 1, alarms.scheduledAlarms.size)
        assertEquals(id, (ok(call("alarms.list")).value as JsonArray).single().jsonObject["id"]!!.jsonPrimitive.content)
        ok(call("alarms.cancel", """{"id":"$id"}"""))
        assertEquals(0, (ok(call("alarms.list")).value as JsonArray).size)
        assertEquals(before, alarms.scheduledAlarms.size)
    }

    @Test
    fun netFetchNeverDialsThisPhone() {
        ServerSocket(0).use { server ->
            val outcome = call("net.fetch", """{"url":"https://127.0.0.1:${server.localPort}/"}""")
            assertEquals("invalid_args", code(outcome))
            // A connection made by the call would wait in the backlog.
            server.soTimeout = 200
            assertFalse(runCatching { server.accept().close() }.isSuccess)
        }
    }

    @Test
    fun filesWriteThenReadInDownloads() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).also { it.mkdirs() }
        val path = File(downloads, "note.txt").path
        val data = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
        ok(call("files.write", """{"path":"$path","base64":"$data"}"""))
        assertEquals("hello", File(path).readText())
        val read = obj(call("files.read", """{"path":"$path"}"""))
        assertEquals(data, read["base64"]!!.jsonPrimitive.content)
        assertEquals("not_granted", code(call("files.read", """{"path":"${ctx.filesDir}/secret"}""")))
    }

    @Test
    fun contactsListReadsTheProviderOnceAllowed() {
        open()
        assertEquals("os_permission_missing", code(call("contacts.list")))
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS)
        val rows = RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY))
            setResults(arrayOf(arrayOf<Any>(7L, "Ann")))
        }
        shadowOf(ctx.contentResolver).setCursor(ContactsContract.Contacts.CONTENT_URI, rows)
        val first = (ok(call("contacts.list")).value as JsonArray).single().jsonObject
        assertEquals("7", first["id"]!!.jsonPrimitive.content)
        assertEquals("Ann", first["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun calendarCreateInsertsAnEvent() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val at = System.currentTimeMillis()
        val created = obj(call("calendar.create", """{"calendarId":"1","title":"Lunch","dtStart":$at,"dtEnd":${at + 1}}"""))
        val insert = shadowOf(ctx.contentResolver).insertStatements.single()
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.uri)
        assertEquals("Lunch", insert.contentValues.getAsString(CalendarContract.Events.TITLE))
        assertTrue(created["eventId"]!!.jsonPrimitive.content.toLong() > 0)
    }

    @Test
    fun keystoreKeysAreMadeOnceAndListedForTheirApp() {
        open()
        ok(call("keystore.generate", """{"alias":"k1","alg":"AES_256"}"""))
        assertEquals("in_use", code(call("keystore.generate", """{"alias":"k1","alg":"AES_256"}""")))
        assertEquals("k1", (ok(call("keystore.list")).value as JsonArray).single().jsonPrimitive.content)
    }

    @Test
    fun systemStatsAnswersOnceASecond() {
        assertTrue(obj(call("system.stats"))["memory"]!!.jsonObject["total"]!!.jsonPrimitive.content.toLong() >= 0)
        assertEquals("rate_limited", code(call("system.stats")))
    }

    @Test
    fun speechSpeakQueuesTheTextOnTheEngine() {
        val result = launch("speech.speak", """{"text":"hello","id":"greeting"}""")
        idleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idleUntil { result.isCompleted }
        assertEquals("greeting", runBlocking { result.await() }.let(::obj)["id"]!!.jsonPrimitive.content)
        assertEquals("hello", shadowOf(tts).lastSpokenText)
        // The engine finishing is told to the app under its own id; with no page open it waits.
        shadowOf(tts).utteranceProgressListener.onDone("u1")
        val queued = (1..500).firstNotNullOfOrNull {
            Thread.sleep(10)
            runBlocking { ctx.repository.drainEvents(app.id) }.singleOrNull()
        }!!
        assertEquals("speech.done", queued.event)
        assertEquals("greeting", Json.parseToJsonElement(queued.payloadJson).jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun deviceIdIsStablePerOrigin() {
        val id = ok(call("device.id")).value.jsonPrimitive.content
        assertEquals(id, ok(call("device.id")).value.jsonPrimitive.content)
        assertNotEquals(id, ok(call("device.id", from = install())).value.jsonPrimitive.content)
    }

    @Test
    fun pipEnterPutsTheHostInPictureInPicture() {
        val page = open()
        assertEquals("invalid_args", code(call("pip.enter", """{"aspect":"wide"}""")))
        ok(call("pip.enter", """{"aspect":"16:9"}"""))
        assertTrue(page.get().isInPictureInPictureMode)
    }
}
