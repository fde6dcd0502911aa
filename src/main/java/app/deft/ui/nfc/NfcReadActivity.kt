/*
 * Waits in reader mode for a single NFC tag of type A, B, F or V, then turns the tag id into
 * lowercase hex and tries to read NDEF Text. Reader mode is on only between onResume and onPause.
 * The completed flag is claimed under the activity's lock in finishWith and onDestroy, so each
 * instance reports to the bridge at most once: either with a result or with null.
 */
package app.deft.ui.nfc

import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.deft.DeftApp
import app.deft.bridge.BridgeAccessoryPicks
import app.deft.bridge.NfcReadResult
import app.deft.ui.theme.applyDeftChrome

/**
 * Reads one NFC tag while in the foreground (reader mode), taking the tag id and any NDEF Text
 * record, reports both to [BridgeAccessoryPicks.completeNfc], and closes. Finishes with no
 * result if the adapter is absent or disabled.
 */
class NfcReadActivity : ComponentActivity() {
    private var requestId = ""
    /**
     * Once true, no further report is made. It is written only inside synchronized(this).
     */
    private var completed = false
    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeftChrome(DeftApp.instance.configStore.config.value)
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val adapter = nfcAdapter
        if (adapter == null || !adapter.isEnabled) finishWith(null)
    }

    override fun onResume() {
        super.onResume()
        nfcAdapter?.enableReaderMode(
            this,
            { tag -> onTag(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V,
            null,
        )
    }

    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Leaving without a tag reports no result.
        val pending = synchronized(this) {
            val wasCompleted = completed
            completed = true
            !wasCompleted
        }
        if (pending && requestId.isNotBlank()) {
            BridgeAccessoryPicks.completeNfc(requestId, null)
        }
        nfcAdapter?.disableReaderMode(this)
        super.onDestroy()
    }

    private fun onTag(tag: Tag) {
        // This unlocked check only skips needless tag I/O. finishWith repeats the check under the
        // lock.
        if (completed) return
        // Each byte becomes two lowercase hex digits, so the bytes 0x04 and 0xA1 give "04a1".
        val id = tag.id.joinToString("") { "%02x".format(it) }
        val ndefText = readNdefText(tag)
        finishWith(NfcReadResult(id, ndefText))
    }

    /** Text of the first non-empty NDEF Text record on the tag, or null. */
    private fun readNdefText(tag: Tag): String? {
        val ndef = Ndef.get(tag) ?: return null
        return try {
            ndef.connect()
            val message = ndef.ndefMessage ?: return null
            for (record in message.records) {
                if (record.tnf == NdefRecord.TNF_WELL_KNOWN &&
                    record.type.contentEquals(NdefRecord.RTD_TEXT)
                ) {
                    val payload = record.payload
                    if (payload.isEmpty()) continue
                    // The low six bits of the status byte give the length of the language code.
                    // For status 0x02 followed by "en" and then "Hi", start is 3 and the text is
                    // "Hi".
                    val langLen = payload[0].toInt() and 0x3F
                    val start = 1 + langLen
                    // The status byte's high bit selects UTF-16 instead of UTF-8.
                    val charset =
                        if ((payload[0].toInt() and 0x80) != 0) Charsets.UTF_16 else Charsets.UTF_8
                    return String(payload, start, payload.size - start, charset)
                }
            }
            null
        } catch (_: Throwable) {
            null
        } finally {
            try { ndef.close() } catch (_: Throwable) {}
        }
    }

    private fun finishWith(result: NfcReadResult?) {
        synchronized(this) {
            if (completed) return
            completed = true
        }
        // Without a request id there is no bridge report, only the activity result.
        if (requestId.isNotBlank()) BridgeAccessoryPicks.completeNfc(requestId, result)
        setResult(if (result != null) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
    }
}
