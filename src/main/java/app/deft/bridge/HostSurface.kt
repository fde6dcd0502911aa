package app.deft.bridge

import android.app.Activity
import android.content.Intent
import android.nfc.Tag

/**
 * The host-dependent operations the bridge delegates to.
 */
interface HostSurface {
    /** begin PiP at [ratio]; false on enter failure */
    fun enterPip(ratio: PipRatio): Boolean

    /** opt in/out of auto-PiP at [ratio]; true on success */
    fun setAutoPip(on: Boolean, ratio: PipRatio): Boolean

    /** show/clear the privacy overlay; true on apply */
    fun hideOverlays(on: Boolean): Boolean

    /** request the runtime [permissions] and suspend until they are answered */
    suspend fun requestPermissions(permissions: List<String>):
        RuntimePermissions.Answer?

    /** lock/unlock orientation; true on apply */
    fun setOrientation(orientation: String): Boolean

    /** hand [intent] to the system; true on launch */
    fun openSpecialSheet(intent: Intent): Boolean

    /** raise/clear FLAG_SECURE */
    fun setSecure(on: Boolean)

    /** open the native print UI for [title] */
    fun print(title: String?): Boolean

    /** hold/release the keep-screen-on flag */
    fun keepScreenOn(on: Boolean)

    /** true when running as a preview */
    val isPreview: Boolean get() = false

    /** arm NFC scanning, calling [onTag] for each tag; true on arm */
    fun startNfcScan(onTag: (Tag) -> Unit): Boolean

    /** disarm the scan started by [startNfcScan] */
    fun stopNfcScan()

    /** the [Activity] used for passkey requests, else `null` */
    fun passkeyActivity(): Activity? = null
}
