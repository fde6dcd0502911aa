package app.deft.sms

import android.content.Intent
import android.provider.Telephony
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.catalog.Capability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsTest {

    /** An SMS-DELIVER PDU (3GPP) from +15551234567 saying "Hi". */
    private val pdu = byteArrayOf(
        0x00, 0x04, 0x0B, 0x91.toByte(), 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7.toByte(), 0x00, 0x00,
        0x42, 0x21, 0x61, 0x41, 0x00, 0x00, 0x00, 0x02, 0xC8.toByte(), 0x34,
    )

    @Test
    fun anSmsDeliverBroadcastReachesTheSmsHolder() {
        SystemFixtures.install("web:chat", Capability.SMS_READ)
        SystemFixtures.install("web:other")
        val intent = Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SmsDeliverReceiver::class.java)
            .putExtra("pdus", arrayOf<Any>(pdu))
            .putExtra("format", "3gpp")
        app.sendBroadcast(intent)
        SystemFixtures.waitFor { SystemFixtures.queued("web:chat").isNotEmpty() }
        val (event, payload) = SystemFixtures.queued("web:chat").single()
        assertEquals("sms.received", event)
        assertTrue(payload, payload.contains("+15551234567") && payload.contains("\"body\":\"Hi\""))
        assertTrue(SystemFixtures.queued("web:other").isEmpty())
    }

    @Test
    fun anMmsSendRequestReadsBackAsItsParts() {
        val sent = MmsPdu.encodeSendReq("+15551234567", "héllo", "image/png", byteArrayOf(1, 2, 3))
        // The same body under the retrieve-conf message type is what a download gives back.
        val retrieved = MmsPdu.parseRetrieve(sent.copyOf().also { it[1] = 0x84.toByte() })!!
        assertEquals(listOf("text/plain", "image/png"), retrieved.parts.map { it.mime })
        assertEquals("héllo", retrieved.parts[0].text)
        assertEquals(listOf<Byte>(1, 2, 3), retrieved.parts[1].bytes.toList())
        // A send request is not a downloaded message, nor is garbage.
        assertNull(MmsPdu.parseRetrieve(sent))
        assertNull(MmsPdu.parseRetrieve(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun aWapPushNotificationNamesSenderSubjectAndLocation() {
        val n = byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte(), 'a'.code.toByte(), 0, 0x8D.toByte(), 0x92.toByte(),
            0x89.toByte(), 6, 0x80.toByte(), '+'.code.toByte(), '1'.code.toByte(), '2'.code.toByte(), '3'.code.toByte(), 0,
            0x96.toByte()) + "Hi".toByteArray() + byteArrayOf(0, 0x83.toByte()) + "http://mmsc/x".toByteArray() + byteArrayOf(0)
        assertEquals(MmsNotification("+123", "Hi", "http://mmsc/x"), MmsPdu.parseNotification(n))
        // A subject over 30 bytes in the charset-tagged form starts with the length quote, 31.
        val subject = "A subject well over thirty bytes long"
        val tagged = n.copyOfRange(0, 15) + byteArrayOf(0x96.toByte(), 31, (subject.length + 2).toByte(), 0xEA.toByte()) +
            subject.toByteArray() + byteArrayOf(0, 0x83.toByte()) + "http://mmsc/x".toByteArray() + byteArrayOf(0)
        assertEquals(subject, MmsPdu.parseNotification(tagged)!!.subject)
        assertNull(MmsPdu.parseNotification(byteArrayOf(0x8C.toByte(), 0x84.toByte())))
    }
}
