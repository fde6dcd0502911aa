package app.deft.bridge.modules

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The Text and URI record payloads nfc.read decodes and nfc.writeNdef writes. */
class NdefPayloadsTest {
    @Test
    fun textRecordsCarryTheirLanguageAndSurviveARoundTrip() {
        val payload = NdefPayloads.encodeText("héllo", "fr")
        assertEquals(2, payload[0].toInt())
        assertEquals("fr" to "héllo", NdefPayloads.decodeText(payload))
        // UTF-16 text (status bit 7) and a language length past the end.
        val utf16 = byteArrayOf(0x82.toByte()) + "en".toByteArray() + "hi".toByteArray(Charsets.UTF_16)
        assertEquals("en" to "hi", NdefPayloads.decodeText(utf16))
        assertNull(NdefPayloads.decodeText(byteArrayOf(5, 'e'.code.toByte())))
    }

    @Test
    fun uriRecordsUseTheLongestPrefixCode() {
        val payload = NdefPayloads.encodeUri("https://www.example.com/a")
        assertEquals(2, payload[0].toInt())
        assertArrayEquals("example.com/a".toByteArray(), payload.copyOfRange(1, payload.size))
        assertEquals("https://www.example.com/a", NdefPayloads.decodeUri(payload))
        assertEquals(0, NdefPayloads.encodeUri("geo:1,2")[0].toInt())
        assertNull(NdefPayloads.decodeUri(byteArrayOf(0x40)))
    }
}
