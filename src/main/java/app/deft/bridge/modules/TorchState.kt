package app.deft.bridge.modules

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

/**
 * Who holds the torch, and whether it is on. Written by [TorchModule] when an app asks, and
 * calibrated by the camera's own `TorchCallback`, which fires whenever the light changes,
 * so the system's report wins over what was last requested.
 */
object TorchState {

    /** The `web_app_id` that asked for the light on, or null; keeps one app from switching
     * off another's flashlight. */
    @Volatile private var owner: String? = null

    /** The camera system's last report; null until the first callback. */
    @Volatile private var systemOn: Boolean? = null

    @Volatile private var watching = false

    /** The system's report when there is one, otherwise whether an app holds the light. */
    fun isOn(): Boolean = systemOn ?: (owner != null)

    /** Register the torch callback once, when an app first touches the capability. */
    fun watch(context: Context) {
        if (watching) return
        val manager = context.getSystemService(CameraManager::class.java) ?: return
        val id = flashCamera(context)?.id ?: return
        // Set only once a flash camera is found, so a device without one retries on every call.
        watching = true
        manager.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                // Only the camera chosen by flashCamera is tracked; changes on other cameras are
                // ignored.
                if (cameraId != id) return
                systemOn = enabled
                // A light that is off is attributed to no one.
                if (!enabled) owner = null
            }

            // An unavailable torch counts as off and frees the owner, so no app keeps a claim it
            // cannot use.
            override fun onTorchModeUnavailable(cameraId: String) {
                if (cameraId != id) return
                systemOn = false
                owner = null
            }
        }, Handler(Looper.getMainLooper()))
    }

    fun setOwner(webAppId: String?) {
        owner = webAppId
    }

    /**
     * Switch the light off, but only for the app that turned it on. No-op when another app
     * (or nobody) holds it.
     */
    fun offFor(webAppId: String, context: Context) {
        if (owner != webAppId) return
        // Ownership is dropped before switching off, so it is gone even when the camera call below
        // fails or no flash camera is found.
        owner = null
        val id = flashCamera(context)?.id ?: return
        runCatching {
            context.getSystemService(CameraManager::class.java)?.setTorchMode(id, false)
        }
        // `systemOn` updates via the TorchCallback → onTorchModeChanged (false)
    }
}
