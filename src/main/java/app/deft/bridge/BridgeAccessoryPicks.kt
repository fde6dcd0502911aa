package app.deft.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Holds pending pick/permission requests (NFC read, USB permission, BLE enable) whose
 * result is routed back to the suspended bridge call. Keyed by request id. All access
 * is thread-safe.
 */
internal object BridgeAccessoryPicks {
    private val nfcPending = ConcurrentHashMap<String, CompletableDeferred<NfcReadResult?>>()
    private val usbPending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val bleEnablePending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /**
     * Reusing an id replaces the map entry, and only the newest deferred gets completed.
     */
    fun registerNfc(id: String): CompletableDeferred<NfcReadResult?> = CompletableDeferred<NfcReadResult?>().also { nfcPending[id] = it }
    /**
     * Removing before completing makes a second result for the same id, or one for an unknown id,
     * a no-op.
     */
    fun completeNfc(id: String, result: NfcReadResult?) { nfcPending.remove(id)?.complete(result) }

    fun registerUsbPermission(id: String): CompletableDeferred<Boolean> = CompletableDeferred<Boolean>().also { usbPending[id] = it }
    fun completeUsbPermission(id: String, granted: Boolean) { usbPending.remove(id)?.complete(granted) }

    fun registerBleEnable(id: String): CompletableDeferred<Boolean> = CompletableDeferred<Boolean>().also { bleEnablePending[id] = it }
    fun completeBleEnable(id: String, granted: Boolean) { bleEnablePending.remove(id)?.complete(granted) }
}
