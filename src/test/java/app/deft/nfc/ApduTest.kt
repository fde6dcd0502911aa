package app.deft.nfc

import android.util.Base64
import app.deft.background.SystemFixtures
import app.deft.catalog.Capability
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApduTest {
    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x05, 0xF0.toByte(), 0x46, 0x4C, 0x00, 0x01)

    @After
    fun stop() = SystemFixtures.stopAll()

    @Test
    fun anApduIsRoutedToTheRegisteredAppAndItsAnswerTaken() {
        SystemFixtures.install("web:card", Capability.NFC_HCE)
        val page = SystemFixtures.open(SystemFixtures.bridge(), "web:card")
        val service = Robolectric.buildService(DeftHostApduService::class.java).create().get()
        assertNull(service.processCommandApdu(select, null))
        SystemFixtures.waitFor { page.events.isNotEmpty() }
        val (event, payload) = page.events.single()
        assertEquals("nfc.hceCommand", event)
        val command = Json.parseToJsonElement(payload).jsonObject
        assertArrayEquals(select, Base64.decode(command["base64"]!!.jsonPrimitive.content, Base64.NO_WRAP))
        val requestId = command["requestId"]!!.jsonPrimitive.content
        // Only the holder may answer, and only once.
        assertFalse(DeftHostApduService.respond("web:other", requestId, byteArrayOf(0x90.toByte(), 0)))
        assertTrue(DeftHostApduService.respond("web:card", requestId, byteArrayOf(0x90.toByte(), 0)))
        assertFalse(DeftHostApduService.respond("web:card", requestId, byteArrayOf(0x90.toByte(), 0)))
    }

    @Test
    fun withNoLivePageTheTapGetsNoAnswer() {
        SystemFixtures.install("web:card", Capability.NFC_HCE)
        SystemFixtures.bridge()
        val router = ApduRouter("nfc.hceCommand", "nfc.hceDeactivated") { "web:card" }
        assertNull(runBlocking { router.route(select) })
    }
}
