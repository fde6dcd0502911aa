package app.deft.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [PermissionEnv] backed by the real Android OS: permission checks against [context], and the
 * on-screen and tap state of [HostSurfaces] and [UserGesture].
 */
internal class AndroidEnv(private val context: Context) : PermissionEnv {
    override fun held(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    override fun declared() = OsPermissions.declared(context)

    override fun onScreen(webAppId: String) = HostSurfaces.forApp(webAppId) != null

    override fun tapRecent(webAppId: String) = UserGesture.recent(webAppId)

    /**
     * Asking uses up the recent tap for this web app, so one tap cannot back repeated prompts.
     */
    override fun spendTapForAsk(webAppId: String, kind: UserGesture.AskKind) =
        UserGesture.spendForAsk(webAppId, kind)

    override fun refreshGesture(webAppId: String) {
        UserGesture.refreshAfterAllow(webAppId)
    }

    /**
     * Uptime is monotonic and unaffected by wall-clock changes, so tap ages stay comparable with
     * other uptime readings.
     */
    override fun nowMs() = SystemClock.uptimeMillis()

    override fun log(line: String) {
        Log.i("DeftAsk", line)
    }

    override suspend fun askOnScreen(
        webAppId: String,
        permissions: List<String>,
    ): RuntimePermissions.Answer? {
        // With no surface on screen, no prompt is shown and the answer is null.
        val surface = HostSurfaces.forApp(webAppId) ?: return null
        // The prompt is shown from the main thread.
        return withContext(Dispatchers.Main) { surface.requestPermissions(permissions) }
    }
}
