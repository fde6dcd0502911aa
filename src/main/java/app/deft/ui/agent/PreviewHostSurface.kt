package app.deft.ui.agent

import android.content.Intent
import android.nfc.Tag
import android.print.PrintManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import app.deft.background.AppForegroundService
import app.deft.bridge.HostSurface
import app.deft.bridge.HostSurfaces
import app.deft.bridge.PipRatio
import app.deft.bridge.RuntimePermissions
import app.deft.bridge.SystemPermissionAsk
import app.deft.bridge.modules.AuthModule
import app.deft.ui.host.NfcReader

/**
 * The [HostSurface] an agent preview registers in [HostSurfaces] for its app while it
 * is in front. It claims the slot only when the slot is free, so another host that
 * already holds it keeps it.
 *
 * Orientation, the secure flag, overlay hiding and PiP are not offered by a preview;
 * those calls report that they are unavailable.
 */
class PreviewHostSurface(
    private val activity: ComponentActivity,
    private val webAppId: String,
    private val appName: String,
    private val web: () -> WebView?,
) : HostSurface {

    /** Whether this surface took the app's slot in [HostSurfaces] on [resume]. */
    private var held = false

    /** The page's active NFC scan, re-enabled on [resume]. */
    private var nfcScan: ((Tag) -> Unit)? = null

    /** Runs system-permission requests through [launchPermissions]. */
    val permissionAsk = SystemPermissionAsk()

    /** Launches a system-permission request; null while no launcher is wired. */
    var launchPermissions: ((Array<String>) -> Unit)? = null

    /** True between [resume] and [pause]. */
    private var resumed = false

    override val isPreview: Boolean get() = true

    fun resume() {
        resumed = true
        // The slot is taken only when free, so held stays false while another host owns it, and
        // auth is told of a resume only by the surface that took it.
        if (HostSurfaces.registerIfFree(webAppId, this)) {
            held = true
            AuthModule.hostResumed(webAppId)
        }
        // Re-arms a scan the page started earlier; pause turns the reader off but keeps the
        // callback.
        nfcScan?.let { NfcReader.enable(activity, it) }
    }

    fun pause() {
        resumed = false
        // held is left set here so that stop can still tell whether this surface owned the slot.
        HostSurfaces.unregister(webAppId, this)
        // Screen-on is dropped on pause; keepScreenOn only sets it again while resumed.
        web()?.keepScreenOn = false
        if (nfcScan != null) NfcReader.disable(activity)
    }

    fun stop() {
        // After pause, a null holder means no other host claimed the slot since then.
        if (stopsOnLeave(held, HostSurfaces.forApp(webAppId), AppForegroundService.isActive(webAppId))) {
            HostSurfaces.leftScreen(webAppId, activity)
        }
        // Cleared after the check, so a repeated stop reports nothing.
        held = false
    }

    /** Full teardown: pauses if still resumed, drops the NFC scan, cancels a pending permission ask and stops. */
    fun dispose() {
        // Pause first so the slot is released before stop looks at it.
        if (resumed) pause()
        // Cleared after pause so that pause still disables the reader.
        nfcScan = null
        permissionAsk.cancel()
        stop()
    }

    /** Whether the preview is resumed and its activity is in the foreground. */
    private fun inFront(): Boolean =
        resumed && !activity.isFinishing &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override suspend fun requestPermissions(permissions: List<String>): RuntimePermissions.Answer? {
        // A null answer covers both cases: no launcher wired, or the preview is not in front.
        val launch = launchPermissions ?: return null
        if (!inFront()) return null
        return permissionAsk.request(permissions, launch)
    }

    override fun openSpecialSheet(intent: Intent): Boolean {
        if (!inFront()) return false
        // A failed start, such as no activity handling the intent, is reported as false.
        return runCatching { activity.startActivity(intent) }.isSuccess
    }

    /** Only keeps the screen on while the preview is resumed. */
    override fun keepScreenOn(on: Boolean) {
        web()?.keepScreenOn = on && resumed
    }

    override fun print(title: String?): Boolean {
        val view = web() ?: return false
        // A blank title uses appName; a 100-character title is cut to its first 80.
        val job = title?.takeIf { it.isNotBlank() }?.take(80) ?: appName
        val pm = activity.getSystemService(PrintManager::class.java) ?: return false
        return runCatching {
            pm.print(job, view.createPrintDocumentAdapter(job), null)
            true
        }.getOrDefault(false)
    }

    /** Keeps [onTag] so the scan can be re-enabled on [resume]; enables it now if resumed. */
    override fun startNfcScan(onTag: (Tag) -> Unit): Boolean {
        if (!NfcReader.available(activity)) return false
        nfcScan = onTag
        // While not resumed the callback is only stored, and resume enables it.
        if (resumed) NfcReader.enable(activity, onTag)
        return true
    }

    override fun stopNfcScan() {
        nfcScan = null
        NfcReader.disable(activity)
    }

    override fun setOrientation(orientation: String): Boolean = false

    override fun setSecure(on: Boolean) {}

    override fun hideOverlays(on: Boolean): Boolean = false

    override fun enterPip(ratio: PipRatio): Boolean = false

    override fun setAutoPip(on: Boolean, ratio: PipRatio): Boolean = false

    companion object {
        /**
         * Whether leaving the screen should be reported: only when this surface held the
         * slot, no other host holds it now, and the app's foreground service is not
         * keeping it running.
         */
        internal fun stopsOnLeave(held: Boolean, holder: HostSurface?, kept: Boolean): Boolean =
            held && holder == null && !kept
    }
}
