package app.deft.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import app.deft.bridge.LocationSpec
import app.deft.catalog.Capability

/**
 * Native Android registrations behind the `geofence` module.
 *
 * Keeps each web app's fence list in app-private storage and registers every fence as a proximity
 * alert with [LocationManager]. A geofence is only ever added to, or removed from, the web app
 * that owns it.
 */
object Geofences {
    /** Capabilities the geofence feature needs. */
    val NEEDED = setOf(Capability.LOCATION, Capability.LOCATION_BACKGROUND)

    fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun hasBackgroundLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Scheme of the data URI carried by geofence broadcasts. */
    const val SCHEME = "deft-geofence"

    private const val PREFS = "fl_geofences"
    private const val KEY_PREFIX = "g/"
    private const val TAG = "Geofences"
    /**
     * One lock guards every web app's list. JVM monitors are reentrant, so add can call list while
     * holding it.
     */
    private val lock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(webAppId: String) = KEY_PREFIX + webAppId

    /** Delete expired rows atomically from every caller's view before they read or mutate the set. */
    fun list(
        context: Context,
        webAppId: String,
        now: Long = System.currentTimeMillis(),
    ): List<LocationSpec.Geofence> = synchronized(lock) {
        val all = LocationSpec.decode(prefs(context).getString(key(webAppId), null))
        val live = all.filter { !it.expired(now) }
        // Storage is written only when something expired, so a plain read with nothing expired
        // does no write.
        if (live.size != all.size) {
            all.forEach { if (it.expired(now)) unregister(context, webAppId, it.id) }
            save(context, webAppId, live)
        }
        live
    }

    /** Whether the web app currently holds any live registration. */
    fun has(context: Context, webAppId: String): Boolean = list(context, webAppId).isNotEmpty()

    private fun save(context: Context, webAppId: String, list: List<LocationSpec.Geofence>) {
        val editor = prefs(context).edit()
        // Removing the key for an empty list drops the web app from apps().
        if (list.isEmpty()) editor.remove(key(webAppId)) else editor.putString(key(webAppId), LocationSpec.encode(list))
        // commit writes synchronously, so the change is on disk before the lock is released.
        editor.commit()
    }

    sealed class AddResult {
        data object Added : AddResult()
        data object TooMany : AddResult()
        data class Failed(val message: String) : AddResult()
    }

    /**
     * Register `fence`, enforcing the cap against the caller's own list. The record is persisted
     * only after Android accepts the proximity alert.
     */
    fun add(
        context: Context,
        webAppId: String,
        fence: LocationSpec.Geofence,
        now: Long = System.currentTimeMillis(),
    ): AddResult = synchronized(lock) {
        // Null from withAdded means the cap is reached; the list it checks has already had expired
        // fences pruned.
        val next = LocationSpec.withAdded(list(context, webAppId, now), fence, now) ?: return AddResult.TooMany
        // Registration comes before saving, so a refused alert leaves the stored list unchanged.
        register(context, webAppId, fence, now)?.let { return AddResult.Failed(it) }
        save(context, webAppId, next)
        AddResult.Added
    }

    /** Remove one of `webAppId`'s own fences; false for an id it does not hold. */
    fun remove(context: Context, webAppId: String, id: String): Boolean = synchronized(lock) {
        // This reads storage directly, so a fence that has expired but not yet been pruned still
        // counts as held.
        val current = LocationSpec.decode(prefs(context).getString(key(webAppId), null))
        if (current.none { it.id == id }) return false
        unregister(context, webAppId, id)
        save(context, webAppId, current.filterNot { it.id == id })
        true
    }

    /** Unregister and forget all of `webAppId`'s fences. */
    fun removeAll(context: Context, webAppId: String) {
        synchronized(lock) {
            LocationSpec.decode(prefs(context).getString(key(webAppId), null)).forEach {
                unregister(context, webAppId, it.id)
            }
            save(context, webAppId, emptyList())
        }
    }

    /** Web apps that have a stored fence list. */
    fun apps(context: Context): List<String> = prefs(context).all.keys
        .filter { it.startsWith(KEY_PREFIX) }
        .map { it.removePrefix(KEY_PREFIX) }

    /**
     * Re-register every stored fence; the list of a web app that is no longer allowed is erased
     * instead.
     */
    suspend fun restoreAll(context: Context, stillAllowed: suspend (String) -> Boolean) {
        val now = System.currentTimeMillis()
        for (webAppId in apps(context)) {
            // A web app that is no longer allowed has its alerts withdrawn and its stored list
            // erased.
            if (!stillAllowed(webAppId)) {
                removeAll(context, webAppId)
                continue
            }
            // list prunes expired fences first. A fence that fails to register is logged and stays
            // stored.
            list(context, webAppId, now).forEach { fence ->
                register(context, webAppId, fence, now)?.let { Log.w(TAG, "geofence not restored: $it") }
            }
        }
    }

    /** Returns null when Android accepted the registration, else a reason. */
    private fun register(
        context: Context,
        webAppId: String,
        fence: LocationSpec.Geofence,
        now: Long,
    ): String? {
        val lm = context.getSystemService(LocationManager::class.java)
            ?: return "This phone has no location service"
        if (!hasFineLocation(context)) return "Android has not given Deft the precise location permission"
        return try {
            // The alert's expiration is the fence's remaining lifetime at `now`. With create set,
            // getBroadcast returns an intent rather than null.
            lm.addProximityAlert(fence.lat, fence.lng, fence.radiusM, fence.remainingMs(now), pendingIntent(context, webAppId, fence.id, create = true)!!)
            null
        } catch (_: SecurityException) {
            "Android has not given Deft the location permission"
        } catch (_: IllegalArgumentException) {
            "Android did not accept this geofence"
        }
    }

    /** Withdraw one platform registration; never touches the stored list. */
    private fun unregister(context: Context, webAppId: String, id: String) {
        // FLAG_NO_CREATE yields null when no matching intent exists, meaning nothing is registered
        // for this fence.
        val pending = pendingIntent(context, webAppId, id, create = false) ?: return
        try {
            context.getSystemService(LocationManager::class.java)?.removeProximityAlert(pending)
        } catch (_: Throwable) {
            // Best effort; the intent is cancelled below either way.
        }
        // Cancelling makes a later FLAG_NO_CREATE lookup for this fence return null.
        pending.cancel()
    }

    /** The data URI that ties a broadcast back to one of [webAppId]'s fences. */
    fun dataUri(webAppId: String, id: String) = Uri.Builder()
        .scheme(SCHEME).authority("g").appendPath(webAppId).appendPath(id).build()

    /** `(webAppId, id)` from a geofence broadcast's data, or null. */
    fun parse(uri: Uri?): Pair<String, String>? {
        if (uri == null || uri.scheme != SCHEME) return null
        val segs = uri.pathSegments
        // appendPath encodes a slash inside an id, so a valid URI has exactly two segments.
        if (segs.size != 2) return null
        // appendPath encoded them; the getter decodes back to [webAppId] and [id].
        return segs[0] to segs[1]
    }

    private fun pendingIntent(context: Context, webAppId: String, id: String, create: Boolean): PendingIntent? {
        val ctx = context.applicationContext
        val intent = Intent(ctx, GeofenceReceiver::class.java)
            .setAction("app.deft.GEOFENCE")
            .setData(dataUri(webAppId, id))
        // Mutable so the location service can add its entering/leaving extra.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_MUTABLE
        // Every fence shares request code 0; the data URI carries the web app and fence id, and
        // the URI takes part in intent matching, so each fence gets its own PendingIntent.
        return PendingIntent.getBroadcast(ctx, 0, intent, flags)
    }
}
