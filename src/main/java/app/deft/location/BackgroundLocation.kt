package app.deft.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import app.deft.DeftApp
import app.deft.background.AppForegroundService
import app.deft.background.FgsType
import app.deft.bridge.BridgeService
import app.deft.bridge.LocationSpec
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.data.AppRepository
import app.deft.special.SpecialUse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Background location watches. A fix stream is only kept while a Deft
 * location foreground service is running for the same web app.
 */
object BackgroundLocation {

    const val NO_FGS = "start fgs type location first"
    const val NO_PERMISSION = "Android has not given Deft the location permission"
    const val EVENT_FIX = "location.fix"

    /**
     * Watches are keyed by their generated id, and each one carries its web app id, so every
     * per-app lookup scans all entries. Whether a watch is still in this map is what onFix checks
     * before it accepts a fix.
     */
    private val watches = ConcurrentHashMap<String, Watch>()
    /**
     * Together with the synchronized block in listenToFgs, this volatile flag makes sure the
     * foreground-service listener is registered only once.
     */
    @Volatile private var listening = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This runs on every foreground-service change. If the app's session has stopped, or is no
     * longer of location type, all of that app's watches are dropped.
     */
    private val fgsListener = AppForegroundService.Listener { webAppId, active ->
        if (!active || !fgsLocationActive(webAppId)) {
            stopAll(DeftApp.instance, webAppId)
        }
    }

    private fun listenToFgs() {
        if (listening) return
        synchronized(this) {
            if (listening) return
            AppForegroundService.addListener(fgsListener)
            listening = true
        }
    }

    /** Background location needs foreground location granted too. */
    suspend fun allowed(repository: AppRepository, webAppId: String): Boolean {
        // The foreground location grant is checked first, so a background grant on its own still
        // returns false.
        if (!repository.grantLevel(webAppId, Capability.LOCATION).isGranted()) return false
        return repository.grantLevel(webAppId, Capability.LOCATION_BACKGROUND).isGranted()
    }

    fun fgsLocationActive(webAppId: String): Boolean {
        // A session that is running but has a type other than LOCATION counts as inactive.
        val s = AppForegroundService.session(webAppId) ?: return false
        return s.running && s.type == FgsType.LOCATION
    }

    /**
     * This is a linear scan over every watch and returns 0 when the app has none.
     */
    fun count(webAppId: String): Int = watches.values.count { it.webAppId == webAppId }

    sealed class StartResult {
        data class Started(val watchId: String) : StartResult()
        data class Failed(val message: String) : StartResult()
    }

    private class Watch(
        val id: String,
        val webAppId: String,
        val spec: LocationSpec.Watch,
    ) {
        /**
         * This holds the wall-clock millis of the last accepted GPS fix, and stays 0 until the
         * first one arrives. It is passed to acceptFix for throttling.
         */
        @Volatile var lastGpsAt: Long = 0L
        /**
         * The listener is lateinit because its lambda captures the Watch it belongs to.
         */
        lateinit var listener: android.location.LocationListener
    }

    private fun has(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun start(context: Context, webAppId: String, spec: LocationSpec.Watch): StartResult {
        val ctx = context.applicationContext
        val lm = ctx.getSystemService(LocationManager::class.java)
            ?: return StartResult.Failed("This phone has no location service")
        val fine = has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine permission implies coarse. Coarse is true only if either permission is held.
        val coarse = fine || has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!coarse) return StartResult.Failed(NO_PERMISSION)

        val available = lm.allProviders.toSet()
        // GPS is used only with fine permission, while network needs only coarse. For example,
        // with coarse permission and both providers present, the list is just ["network"].
        val providers = buildList {
            if (fine && "gps" in available) add("gps")
            if ("network" in available) add("network")
        }
        if (providers.isEmpty()) return StartResult.Failed("This phone has no GPS or network location")

        listenToFgs()
        val watch = Watch(newId(), webAppId, spec)
        watch.listener = LocationListener { loc -> onFix(watch, loc) }

        // Each provider is registered on its own, and a failure on one is skipped so the other can
        // still deliver fixes.
        var registered = 0
        for (p in providers) {
            try {
                // Callbacks arrive on the main looper, so onFix runs on the main thread.
                lm.requestLocationUpdates(p, spec.intervalMs, spec.minDistanceM, watch.listener, Looper.getMainLooper())
                registered++
            } catch (_: SecurityException) {
            } catch (_: IllegalArgumentException) {
            }
        }
        if (registered == 0) {
            // No provider registered, so any partial registration is cleared and the call reports
            // a permission failure.
            lm.removeUpdates(watch.listener)
            return StartResult.Failed(NO_PERMISSION)
        }
        // The watch is stored before the foreground-service check so that stop() can find it,
        // unregister it and sync the special-use record.
        watches[watch.id] = watch

        if (!fgsLocationActive(webAppId)) {
            stop(ctx, webAppId, watch.id)
            return StartResult.Failed(NO_FGS)
        }
        return StartResult.Started(watch.id)
    }

    fun stop(context: Context, webAppId: String, watchId: String): Boolean {
        // A watch id that belongs to another app returns false and leaves that watch untouched.
        val w = watches[watchId]?.takeIf { it.webAppId == webAppId } ?: return false
        watches.remove(watchId)
        // Errors from removeUpdates are ignored. The map entry is already gone, so onFix drops any
        // fix that still arrives.
        runCatching {
            context.applicationContext.getSystemService(LocationManager::class.java)
                ?.removeUpdates(w.listener)
        }
        // syncUse runs on the IO scope, so the special-use record may change after this returns.
        scope.launch { syncUse(context.applicationContext, webAppId) }
        return true
    }

    fun stopAll(context: Context, webAppId: String) {
        val lm = context.applicationContext.getSystemService(LocationManager::class.java)
        // filter makes a snapshot list first, so entries are removed while iterating over that
        // copy, not over the live map.
        watches.values.filter { it.webAppId == webAppId }.forEach { w ->
            watches.remove(w.id)
            runCatching { lm?.removeUpdates(w.listener) }
        }
        scope.launch { syncUse(context.applicationContext, webAppId) }
    }

    suspend fun recheckGrants(context: Context, repository: AppRepository, webAppId: String) {
        // Nothing is stopped while both location grants remain. Otherwise fix streams and
        // geofences are removed before the record is synced.
        if (allowed(repository, webAppId)) return
        stopAll(context, webAppId)
        Geofences.removeAll(context, webAppId)
        syncUse(context, webAppId)
    }

    suspend fun restoreGeofences(context: Context, repository: AppRepository) {
        val ctx = context.applicationContext
        // Geofences are restored only for apps that still exist in the repository and still hold
        // both grants.
        Geofences.restoreAll(ctx) { id -> repository.getApp(id) != null && allowed(repository, id) }
        Geofences.apps(ctx).forEach { syncUse(ctx, it) }
    }

    fun forgetApp(context: Context, webAppId: String) {
        stopAll(context, webAppId)
        Geofences.removeAll(context, webAppId)
        SpecialUse.stop(context, webAppId, Capability.LOCATION_BACKGROUND)
    }

    /** Keeps the location-bg special-use record in step with active fix streams or geofences. */
    suspend fun syncUse(context: Context, webAppId: String) {
        val ctx = context.applicationContext
        // Background use is needed while any watch or any geofence exists for the app. start is
        // called only when the record is not already active.
        val needed = count(webAppId) > 0 || Geofences.has(ctx, webAppId)
        if (!needed) {
            SpecialUse.stop(ctx, webAppId, Capability.LOCATION_BACKGROUND)
        } else if (!SpecialUse.isActive(webAppId, Capability.LOCATION_BACKGROUND)) {
            SpecialUse.start(ctx, webAppId, Capability.LOCATION_BACKGROUND)
        }
    }

    // ---- fix ingest -------------------------------------------------------

    /** Drops fixes of removed watches or throttled ones, then hands the fix to the bridge or the event queue. */
    private fun onFix(watch: Watch, loc: Location) {
        // This is an identity check, so fixes from a stopped watch, or from a Watch object no
        // longer in the map under that id, are dropped.
        if (watches[watch.id] !== watch) return
        // Fixes with no provider name are discarded.
        val provider = loc.provider ?: return
        val now = System.currentTimeMillis()
        if (!LocationSpec.acceptFix(provider, now, watch.lastGpsAt, watch.spec.intervalMs)) return
        // lastGpsAt is advanced only for accepted GPS fixes, never for network ones.
        if (provider == LocationManager.GPS_PROVIDER) watch.lastGpsAt = now
        // Optional fields are null when the Location does not report them.
        val fix = LocationSpec.Fix(
            lat = loc.latitude,
            lng = loc.longitude,
            accuracy = if (loc.hasAccuracy()) loc.accuracy else null,
            altitude = if (loc.hasAltitude()) loc.altitude else null,
            speed = if (loc.hasSpeed()) loc.speed else null,
            bearing = if (loc.hasBearing()) loc.bearing else null,
            time = loc.time,
            provider = provider,
        )
        val payload = LocationSpec.fixPayload(watch.id, fix)
        // Delivery is moved off the main thread onto the IO scope.
        scope.launch {
            // Without a running bridge the fix is queued for later delivery.
            val svc = BridgeService.instanceOrNull()
            if (svc != null) svc.emit(watch.webAppId, EVENT_FIX, payload)
            else DeftApp.instance.repository.enqueueEvent(watch.webAppId, EVENT_FIX, payload)
        }
    }

    private val random = SecureRandom()
    private fun newId(): String {
        // 8 random bytes become 16 lowercase hex characters, each byte padded to two digits (0x0a
        // gives "0a"), so an id is "w" plus 16 characters.
        val b = ByteArray(8).also { random.nextBytes(it) }
        return "w" + b.joinToString("") { "%02x".format(it) }
    }
}
