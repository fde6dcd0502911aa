/*
 * Handles `location.*` bridge calls for one web app on the IO dispatcher. It first checks the
 * app's stored location grant and asks through SpecialAsk when the grant is missing. It then
 * dispatches on the method name. Starting a watch needs an active location foreground service,
 * fewer than 4 existing watches and the coarse OS permission. Adding a geofence needs the fine
 * permission and background location. BackgroundLocation.syncUse runs for the app after a watch
 * starts and after a geofence is added or removed.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.Context
import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.LocationSpec
import app.deft.bridge.OsPermissions
import app.deft.bridge.SpecialAsk
import app.deft.bridge.jsonArg
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.location.BackgroundLocation
import app.deft.location.Geofences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * `location.*`: `watchBackground`/`watchStop` run a background location watch; the `geofence*`
 * trio manages geofences. Every entry point checks (and, if needed, asks for) the `location`
 * grant first.
 */
class LocationModule(
    private val context: Context,
) : BridgeModule {
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome =
        withContext(Dispatchers.IO) {
            val repo = DeftApp.instance.repository
            val grant = repo.grantLevel(request.webAppId, Capability.LOCATION)
            if (!grant.isGranted()) {
                val ask =
                    SpecialAsk.ensure(
                        context,
                        repo,
                        request.webAppId,
                        Capability.LOCATION,
                        request.background,
                        needSystem = false,
                        code = "not_granted",
                        message = "location.* also needs the location grant",
                    )
                // Only a Refused ask stops the call here; any other ask outcome falls through to
                // method dispatch.
                if (ask is SpecialAsk.Outcome.Refused) return@withContext ask.err
            }
            // Unknown method names return "unsupported" with the method name itself as the
            // message.
            return@withContext when (request.method) {
                "location.watchBackground" -> watch(request)
                "location.watchStop" ->
                    request.args.jsonArg("watchId")?.let {
                        // A missing watchId returns "watchId required" without reaching stop.
                        // Otherwise, stop's boolean alone decides between Ok and "no such watch".
                        if (BackgroundLocation.stop(context, request.webAppId, it)) {
                            BridgeOutcome.Ok()
                        } else {
                            BridgeOutcome.Err("invalid_args", "no such watch")
                        }
                    } ?: BridgeOutcome.Err("invalid_args", "watchId required")
                "location.geofenceAdd" -> geofenceAdd(request)
                "location.geofenceRemove" ->
                    request.args.jsonArg("id")?.let {
                        // The removal result is captured first because syncUse runs whether or not
                        // a geofence was actually removed.
                        val removed = Geofences.remove(context, request.webAppId, it)
                        BackgroundLocation.syncUse(context, request.webAppId)
                        if (removed) BridgeOutcome.Ok() else BridgeOutcome.Err("invalid_args", "no such geofence")
                    } ?: BridgeOutcome.Err("invalid_args", "id required")
                "location.geofenceList" ->
                    BridgeOutcome.Ok(
                        JsonArray(Geofences.list(context, request.webAppId).map { LocationSpec.geofenceJson(it) }),
                    )

                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }

    /**
     * The checks run in a fixed order: parse, foreground service, watch count, then OS permission.
     * A malformed spec therefore reports invalid_args even when no foreground service is running,
     * and the permission prompt only appears once the cheaper checks pass.
     */
    private suspend fun watch(request: BridgeRequest): BridgeOutcome {
        val spec = LocationSpec.parseWatch(request.args)
        if (spec is LocationSpec.Parsed.Bad) return BridgeOutcome.Err("invalid_args", spec.message)
        spec as LocationSpec.Parsed.Ok
        if (!BackgroundLocation.fgsLocationActive(request.webAppId)) {
            return BridgeOutcome.Err(
                "unsupported",
                "start fgs type location first",
            )
        }
        // The limit is inclusive. With 3 watches, one more may start, making 4; with 4, the call
        // returns in_use.
        if (BackgroundLocation.count(request.webAppId) >= 4) {
            return BridgeOutcome.Err(
                "in_use",
                "at most 4 watches; stop one first",
            )
        }
        // A non-null outcome from ensure is returned unchanged to the caller; null means the
        // permission is held and the start proceeds.
        OsPermissions.ensure(
            context,
            request.webAppId,
            request.background,
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            "Android has not given Deft the location permission",
        )?.let { return it }
        // syncUse is called only on Started. A Failed start is mapped by comparing its message
        // with the exact text passed to ensure above, so changing one string without the other
        // turns permission failures into "unsupported".
        return when (val r = BackgroundLocation.start(context, request.webAppId, spec.value)) {
            is BackgroundLocation.StartResult.Started -> {
                BackgroundLocation.syncUse(context, request.webAppId)
                BridgeOutcome.Ok(
                    buildJsonObject { put("watchId", JsonPrimitive(r.watchId)) },
                )
            }

            is BackgroundLocation.StartResult.Failed ->
                BridgeOutcome.Err(
                    // A missing OS permission keeps its own code; any other failure is unsupported.
                    if (r.message == "Android has not given Deft the location permission") {
                        "os_permission_missing"
                    } else {
                        "unsupported"
                    },
                    r.message,
                )
        }
    }

    private suspend fun geofenceAdd(request: BridgeRequest): BridgeOutcome {
        // The current wall-clock time is passed to the geofence parser together with the args.
        val spec = LocationSpec.parseGeofence(request.args, System.currentTimeMillis())
        if (spec is LocationSpec.Parsed.Bad) return BridgeOutcome.Err("invalid_args", spec.message)
        spec as LocationSpec.Parsed.Ok
        // Geofences need the precise location permission.
        OsPermissions.ensure(
            context,
            request.webAppId,
            request.background,
            listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            "Android has not given Deft the precise location permission",
        )?.let { return it }
        // Without background location ("Allow all the time") a fence would be registered but never
        // fire, so refuse instead of reporting success.
        if (!Geofences.hasBackgroundLocation(context)) {
            return BridgeOutcome.Err(
                "os_permission_missing",
                "Set Deft's location to \"Allow all the time\" from the app's card on the dashboard",
            )
        }
        // syncUse runs only for Added. TooMany maps to in_use with the 20-fence message, and
        // Failed forwards its own message as unsupported.
        return when (val r = Geofences.add(context, request.webAppId, spec.value)) {
            Geofences.AddResult.Added -> {
                BackgroundLocation.syncUse(context, request.webAppId)
                BridgeOutcome.Ok()
            }
            Geofences.AddResult.TooMany -> BridgeOutcome.Err("in_use", "at most 20 geofences; remove one first")
            is Geofences.AddResult.Failed -> BridgeOutcome.Err("unsupported", r.message)
        }
    }
}
