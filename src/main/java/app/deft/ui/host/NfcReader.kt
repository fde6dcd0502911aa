package app.deft.ui.host

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag

/**
 * Foreground NFC reading for a hosted page: reader mode on the activity in front, handing each
 * tag to the page's callback.
 */
object NfcReader {
    private const val FLAGS = NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V

    /** True when the device has an NFC adapter and it is switched on. */
    fun available(context: Context): Boolean =
        NfcAdapter.getDefaultAdapter(context)?.isEnabled == true

    /** Reader mode on [activity]; tags arrive on a binder thread. */
    fun enable(activity: Activity, onTag: (Tag) -> Unit) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        runCatching { adapter.enableReaderMode(activity, { onTag(it) }, FLAGS, null) }
    }

    fun disable(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        runCatching { adapter.disableReaderMode(activity) }
    }
}
