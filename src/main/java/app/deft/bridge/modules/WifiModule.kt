/*
 * Handles `wifi.*` bridge requests: listing nearby networks, reporting the connected network,
 * adding a network suggestion and opening the system Wi-Fi panel, each answered with a
 * BridgeOutcome. The scan and info paths first pass locationGate, which checks the app's stored
 * location grants, then whether the request has a host surface, then OS permissions, and returns
 * the first failure. Scanning registers a completion receiver, starts a scan, waits up to a
 * timeout, then reads the cached results whether or not the scan finished. A missing WifiManager
 * maps to "unsupported", and a SecurityException maps to the shared os_permission_missing error.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.OsPermissions
import app.deft.bridge.WifiSpec
import app.deft.bridge.jsonArg
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.permissions.OsPermissionHelper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Bridge module for `wifi.*` calls: nearby networks, the connected one,
 * network suggestions and the system Wi-Fi panel.
 */
class WifiModule(private val context: Context) : BridgeModule {
    /**
     * Dispatches on the exact method string; any other method gets an "unsupported" error whose
     * message is the method name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "wifi.scan" -> scan(request)
        "wifi.info" -> info(request)
        "wifi.openPanel" -> openPanel(request)
        "wifi.suggest" -> suggest(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /** Nearby networks, strongest first; `fresh` tells whether a new scan
     * finished in time. */
    private suspend fun scan(request: BridgeRequest): BridgeOutcome {
        // The gate runs before the WifiManager lookup, so a denied grant is reported even on a
        // phone without Wi-Fi.
        val denied = locationGate(request)
        if (denied != null) return denied
        val manager = wifiManager() ?: return unsupported()

        return try {
            // The cached results below answer whether or not the new scan finished.
            val started = requestScan(manager)
            // Level is signal strength in dBm, so sorting descending puts -40 ahead of -70.
            val networks = manager.scanResults
                .sortedByDescending { it.level }
                .map(::networkJson)
            BridgeOutcome.Ok(
                buildJsonObject {
                    put("fresh", JsonPrimitive(started))
                    put("networks", buildJsonArray { networks.forEach { add(it) } })
                },
            )
        } catch (_: SecurityException) {
            // A SecurityException from reading results becomes the shared permission error instead
            // of propagating to the bridge.
            permissionMissing()
        }
    }

    private suspend fun info(request: BridgeRequest): BridgeOutcome {
        val denied = locationGate(request)
        if (denied != null) return denied
        val manager = wifiManager() ?: return unsupported()
        // The suppression covers the whole try expression, which reads the deprecated
        // connectionInfo.
        @Suppress("DEPRECATION")
        return try {
            val info = manager.connectionInfo
            BridgeOutcome.Ok(
                buildJsonObject {
                    put("ssid", JsonPrimitive(WifiSpec.ssid(info.ssid)))
                    put("bssid", JsonPrimitive(WifiSpec.bssid(info.bssid)))
                    put("rssi", JsonPrimitive(info.rssi))
                    put("linkSpeed", JsonPrimitive(info.linkSpeed))
                },
            )
        } catch (_: SecurityException) {
            permissionMissing()
        }
    }

    /** Opens the system Wi-Fi panel; only while the app is on screen. */
    private fun openPanel(request: BridgeRequest): BridgeOutcome {
        // With no host surface for the request the panel is not opened, whatever the request's
        // background flag says.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        // NEW_TASK is needed because the module holds a plain Context, not necessarily an
        // Activity.
        val intent = Intent(Settings.Panel.ACTION_WIFI)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            BridgeOutcome.Ok()
        } catch (_: ActivityNotFoundException) {
            BridgeOutcome.Err("unsupported", "This phone has no Wi-Fi settings screen")
        }
    }

    /**
     * Offers a network to the system as a suggestion; Android decides when
     * to join it.
     */
    private fun suggest(request: BridgeRequest): BridgeOutcome {
        // takeIf turns an invalid ssid into null, so a missing and an invalid ssid give the same
        // error.
        val ssid = jsonArg(request.args, "ssid")?.takeIf(WifiSpec::ssidValid)
            ?: return BridgeOutcome.Err("invalid_args", "ssid must be 1 to 32 bytes")
        // The passphrase is optional; when it is absent no WPA2 passphrase is set on the builder,
        // which describes an open network.
        val passphrase = jsonArg(request.args, "passphrase")
        if (passphrase != null && !WifiSpec.passphraseValid(passphrase)) {
            return BridgeOutcome.Err("invalid_args", "passphrase must be 8 to 63 printable characters")
        }
        // Arguments are validated before the manager lookup, so bad input is reported first.
        val manager = wifiManager() ?: return unsupported()

        val suggestion = try {
            WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .apply { passphrase?.let { setWpa2Passphrase(it) } }
                .build()
        } catch (_: IllegalArgumentException) {
            // The platform may still reject values that pass the checks above.
            return BridgeOutcome.Err("invalid_args", "That network name or password cannot be used")
        }
        val status = try {
            manager.addNetworkSuggestions(listOf(suggestion))
        } catch (_: SecurityException) {
            return permissionMissing()
        }
        // A duplicate suggestion is still reported as Ok, with status "duplicate" rather than
        // "added".
        return when (status) {
            WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ->
                BridgeOutcome.Ok(buildJsonObject { put("status", JsonPrimitive("added")) })
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE ->
                BridgeOutcome.Ok(buildJsonObject { put("status", JsonPrimitive("duplicate")) })
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP ->
                BridgeOutcome.Err("unsupported", "This app has too many suggested networks")
            else ->
                BridgeOutcome.Err("unsupported", "Android did not accept the network")
        }
    }

    /**
     * Checks the app's location grant, the foreground rule (a background call
     * without a host surface also needs the background location grant) and
     * the OS permissions. Null when the call may go ahead.
     */
    private suspend fun locationGate(request: BridgeRequest): BridgeOutcome.Err? {
        val appId = request.webAppId
        val repo = DeftApp.instance.repository
        // The app-level location grant is checked first, so an app without it gets "not_granted"
        // regardless of screen state.
        if (!repo.grantLevel(appId, Capability.LOCATION).isGranted()) {
            return BridgeOutcome.Err("not_granted", "location")
        }
        if (HostSurfaces.forRequest(request) == null) {
            // Without a host surface, a foreground call (background false) is always refused; a
            // background call passes only with the LOCATION_BACKGROUND grant as well.
            if (!request.background ||
                !repo.grantLevel(appId, Capability.LOCATION_BACKGROUND).isGranted()
            ) {
                return BridgeOutcome.Err(
                    "needs_foreground",
                    "Open the app to see Wi-Fi networks",
                )
            }
        }
        // A non-null result from ensure is returned as the error; null lets the checks continue.
        OsPermissions.ensure(
            context, appId, request.background,
            OsPermissionHelper.runtimePermissionsFor(listOf(Capability.WIFI_SCAN)),
            "Allow location and nearby Wi-Fi devices for this phone",
        )?.let { return it }
        // Checked after the runtime permission set; failure gives the same os_permission_missing
        // error as a SecurityException.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return permissionMissing()
        }
        return null
    }

    /**
     * Runs one wifi scan and awaits the system's completion broadcast.
     * True when fresh results arrived in time; false when the scan did not
     * start or the broadcast timed out.
     */
    @Suppress("DEPRECATION")
    private suspend fun requestScan(manager: WifiManager): Boolean {
        // Completed by the first matching broadcast; later broadcasts call complete again, which
        // has no effect.
        val done = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                done.complete(Unit)
            }
        }
        // Registered before startScan so a broadcast that arrives immediately after the scan
        // starts is not missed.
        ContextCompat.registerReceiver(
            context, receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        return try {
            // runCatching makes a thrown exception count the same as a false return; the early
            // return still runs the finally block.
            if (!runCatching { manager.startScan() }.getOrDefault(false)) {
                return false
            }
            // The timeout yields null, so the comparison turns a timed-out wait into false.
            withTimeoutOrNull(SCAN_TIMEOUT_MS) { done.await() } != null
        } finally {
            // A failing unregister is swallowed so it cannot replace the result or a pending
            // exception.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * One JSON object per scan result; the band is derived from the frequency value.
     */
    private fun networkJson(result: ScanResult): JsonObject = buildJsonObject {
        put("ssid", JsonPrimitive(WifiSpec.ssid(result.SSID)))
        put("bssid", JsonPrimitive(WifiSpec.bssid(result.BSSID)))
        put("level", JsonPrimitive(result.level))
        put("frequency", JsonPrimitive(result.frequency))
        put("band", JsonPrimitive(WifiSpec.band(result.frequency)))
        put("security", JsonPrimitive(WifiSpec.security(result.capabilities)))
    }

    /**
     * Null when the system has no Wi-Fi service, which every caller maps to "unsupported".
     */
    private fun wifiManager(): WifiManager? =
        context.getSystemService(WifiManager::class.java)

    private fun unsupported() = BridgeOutcome.Err("unsupported", "Wi-Fi is not available on this phone")

    private fun permissionMissing() =
        BridgeOutcome.Err("os_permission_missing", WIFI_PERMISSION_MISSING)

    private companion object {
        // The same text is passed to OsPermissions.ensure in locationGate, so both permission
        // paths show the same message.
        const val WIFI_PERMISSION_MISSING =
            "Allow location and nearby Wi-Fi devices for this phone"

        /** How long a scan waits for the completion broadcast before the
         * cached results are returned as-is. */
        const val SCAN_TIMEOUT_MS = 10_000L
    }
}
