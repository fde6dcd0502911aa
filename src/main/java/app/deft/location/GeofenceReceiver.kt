package app.deft.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.deft.DeftApp
import app.deft.background.BackgroundWake
import app.deft.bridge.BridgeService
import app.deft.bridge.LocationSpec
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives the platform-fired [Geofences] alert. Its intent `data` is parsed by
 * [Geofences.parse]. If the region is still registered and background location is still
 * allowed, the event is logged, delivered (or queued) and a background wake is triggered.
 * Otherwise the region is removed. Uses `goAsync()` to finish the work off the main thread.
 */
class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        val (webAppId, regionId) = Geofences.parse(intent.data) ?: return
        // A missing extra is dropped rather than read as false, which would turn it into an exit
        // event.
        if (!intent.hasExtra("entering")) return
        val entering = intent.getBooleanExtra("entering", false)
        // The coroutine outlives this call, so only the application context is captured.
        val appContext = context.applicationContext
        // goAsync() keeps the broadcast open after onReceive returns, so the finally block must
        // always call finish() on it.
        val pending = goAsync()
        // Exceptions escaping the try block are logged here instead of crashing the process.
        // finish() has already run by then.
        val handler = CoroutineExceptionHandler { _, e -> Log.e(TAG, "geofence alert failed", e) }
        CoroutineScope(SupervisorJob() + Dispatchers.IO + handler).launch {
            try {
                val repo = DeftApp.instance.repository
                // The region must still be registered for this app.
                val present = Geofences.list(appContext, webAppId).any { it.id == regionId }
                // Re-verify the background location grant before firing.
                if (present && BackgroundLocation.allowed(repo, webAppId)) {
                    val payload = LocationSpec.geofencePayload(regionId, entering)
                    repo.log(webAppId, "location", "location.background", EVENT, "ok")
                    val svc = BridgeService.instanceOrNull()
                    if (svc != null) {
                        svc.emit(webAppId, EVENT, payload)
                    } else {
                        repo.enqueueEvent(webAppId, EVENT, payload) // replay on next session
                    }
                    // The event is already emitted or queued by now, so a wake failure is only
                    // logged and does not undo it.
                    runCatching { BackgroundWake.wake(appContext, "geofence", payload, webAppId) }
                        .onFailure { Log.w(TAG, "geofence trigger failed", it) }
                } else {
                    // Drop a region that is gone or no longer allowed, then resync location use.
                    Geofences.remove(appContext, webAppId, regionId)
                    BackgroundLocation.syncUse(appContext, webAppId)
                }
            } finally {
                // Release the pending broadcast result on success and failure alike.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION = "app.deft.GEOFENCE"
        const val EVENT = "location.geofence"
        private const val TAG = "GeofenceReceiver"
    }
}
