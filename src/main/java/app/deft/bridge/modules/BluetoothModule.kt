/*
 * Exposes Bluetooth to web apps through a bridge: each request is permission-checked, then sent
 * either to a table of BLE handlers or to a switch of classic SPP methods. Radio-wide BLE work
 * passes through withRadio, withRadioOwner or stopRadio, which consult one shared owner and its
 * flags in BluetoothRadioLock, while per-device work passes through withGatt, which checks or
 * takes a per-device claim. Events raised by the host, central and peripheral all come back
 * through one emit lambda into routeEmit, which drops flags or claims on ending events and
 * delivers the payload only to the apps the router picks. SPP keeps one socket and MAC per web app
 * in two concurrent maps plus a single listening slot, and a coroutine pumps received bytes to the
 * owning app. releaseApp and shutdown undo holds for one app or for all apps.
 */
package app.deft.bridge.modules

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import app.deft.DeftApp
import app.deft.R
import app.deft.bluetooth.BleAdapterHost
import app.deft.bluetooth.BleCentral
import app.deft.bluetooth.BlePeripheral
import app.deft.bluetooth.BluetoothEventRouter
import app.deft.bluetooth.BluetoothRadioLock
import app.deft.bluetooth.bleMac
import app.deft.bluetooth.bool
import app.deft.bluetooth.fromB64
import app.deft.bluetooth.int
import app.deft.bridge.BridgeAccessoryPicks
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.OsPermissions
import app.deft.bridge.bridgeJson
import app.deft.bridge.jsonArg
import app.deft.ui.bluetooth.BluetoothEnableActivity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bluetooth bridge module. BLE (central + peripheral) is delegated to
 * [BleCentral] / [BlePeripheral]; classic SPP stays here. Radio-wide
 * operations (scan/advertise/server) run under the [BluetoothRadioLock]
 * owner, and each connected device under a per-app GATT claim. Events are
 * dispatched only to the apps holding them; holds are released when the
 * operation ends or the app is released (see [releaseApp]).
 */
class BluetoothModule(
    private val context: Context
) : BridgeModule {
    /**
     * SupervisorJob keeps one failing child (a read pump, an accept loop or a dispatch) from
     * cancelling the others; the IO dispatcher suits the blocking socket reads these children do.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One SPP socket per webAppId. connect and accept close the app's previous socket through
     * closeQuietly before storing a new one; entries leave through closeQuietly or through the
     * read pump when its stream ends.
     */
    internal val sockets = ConcurrentHashMap<String, BluetoothSocket>()
    /** webAppId → MAC currently on that app's SPP socket. Populated on open,
     *  cleared on close. */
    internal val macs = ConcurrentHashMap<String, String>()
    /**
     * The single SPP listening slot shared by all apps; sppListen sets these three fields together
     * and stopListen clears them together.
     */
    private var listenSocket: BluetoothServerSocket? = null
    private var listenJob: Job? = null
    private var listenOwner: String? = null

    /**
     * Holds the one radio owner with its flags (Scanning, Advertising, Server) and the per-device
     * GATT claims; every gating helper and routeEmit read or update it.
     */
    private val radioLock = BluetoothRadioLock()
    /**
     * Used only by inUse to show toasts on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** webAppId → display name, filled on each request. */
    private val appNames = ConcurrentHashMap<String, String>()

    /**
     * Declared before host, central and peripheral because property initializers run in order;
     * each of them gets this lambda, so every BLE event they raise reaches routeEmit before any
     * app sees it.
     */
    private val emit: (String, String) -> Unit = { event, payload ->
        routeEmit(event, payload)
    }
    /**
     * Created first because central and peripheral both take it as their adapter host.
     */
    private val host = BleAdapterHost(context, emit)
    private val central = BleCentral(context, host, emit)
    private val peripheral = BlePeripheral(context, host, emit)

    // ── method dispatch ──────────────────────────────────────────────
    private val bleHandlers: Map<String, suspend (BridgeRequest) -> BridgeOutcome> = mapOf(
        "bluetooth.bleState" to { r -> bleState(r) },
        "bluetooth.bleEnable" to { _ -> enable() },
        "bluetooth.bleBonded" to { r -> bondedList(r) },
        "bluetooth.bleCreateBond" to { r -> bondMac(r, true) },
        "bluetooth.bleRemoveBond" to { r -> bondMac(r, false) },
        "bluetooth.bleScanStart" to { r ->
            withRadio(r, BluetoothRadioLock.Flag.Scanning) { scanStart(r) }
        },
        "bluetooth.bleScanStop" to { r -> stopRadio(r, BluetoothRadioLock.Flag.Scanning) { central.stopScan() } },
        "bluetooth.bleAdvertiseStart" to { r ->
            withRadio(r, BluetoothRadioLock.Flag.Advertising) {
                // startAdvertise returns an error string or null; null becomes Ok, and a string
                // becomes an unsupported Err, which makes withRadio drop the Advertising flag
                // again.
                peripheral.startAdvertise(r.args)?.let(::fail) ?: BridgeOutcome.Ok()
            }
        },
        "bluetooth.bleAdvertiseStop" to { r ->
            stopRadio(r, BluetoothRadioLock.Flag.Advertising) { peripheral.stopAdvertise() }
        },
        "bluetooth.bleConnect" to { r -> withGatt(r, claim = true) { connect(r) } },
        "bluetooth.bleDiscover" to { r ->
            withGatt(r, claim = false) {
                // withGatt has already rejected a request without deviceId, so this lookup only
                // hands the id to the block.
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                if (central.discover(id)) BridgeOutcome.Ok() else fail("discover failed")
            }
        },
        "bluetooth.bleDisconnect" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // The claim is freed right after the disconnect call, without waiting for a
                // disconnection event.
                central.disconnect(id)
                radioLock.releaseGatt(id)
                BridgeOutcome.Ok()
            }
        },
        "bluetooth.bleServices" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // A null from servicesJson is reported as "not connected"; otherwise its JSON is
                // returned as is.
                central.servicesJson(id)?.let(BridgeOutcome::Ok) ?: fail("not connected")
            }
        },
        "bluetooth.bleRead" to { r -> withGatt(r, claim = false) { read(r) } },
        "bluetooth.bleWrite" to { r -> withGatt(r, claim = false) { write(r) } },
        "bluetooth.bleReadDescriptor" to { r -> withGatt(r, claim = false) { readDesc(r) } },
        "bluetooth.bleWriteDescriptor" to { r -> withGatt(r, claim = false) { writeDesc(r) } },
        "bluetooth.bleNotifyStart" to { r -> withGatt(r, claim = false) { notify(r, true) } },
        "bluetooth.bleNotifyStop" to { r -> withGatt(r, claim = false) { notify(r, false) } },
        "bluetooth.bleReadRssi" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // The RSSI value is wrapped as {"rssi": n}; a null from readRssi becomes "rssi
                // failed".
                central.readRssi(id)?.let { buildJsonObject { put("rssi", JsonPrimitive(it)) }.let(BridgeOutcome::Ok) } ?: fail("rssi failed")
            }
        },
        "bluetooth.bleSetPhy" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // A missing txPhy or rxPhy defaults to BluetoothDevice.PHY_LE_1M.
                // A missing options value defaults to 0, no preference.
                val tx = int(r.args, "txPhy") ?: BluetoothDevice.PHY_LE_1M
                val rx = int(r.args, "rxPhy") ?: BluetoothDevice.PHY_LE_1M
                val opt = int(r.args, "options") ?: 0
                // setPhy returns the tx/rx pair to report back, or null, which becomes "phy
                // failed".
                central.setPhy(id, tx, rx, opt)?.let { (txP, rxP) ->
                    buildJsonObject { put("txPhy", JsonPrimitive(txP)); put("rxPhy", JsonPrimitive(rxP)) }
                        .let(BridgeOutcome::Ok)
                } ?: fail("phy failed")
            }
        },
        "bluetooth.bleRequestMtu" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // The MTU requested defaults to 512 when the request gives none; the reply carries
                // the value central.requestMtu returns, not the one asked for.
                central.requestMtu(id, int(r.args, "mtu") ?: 512)?.let { buildJsonObject { put("mtu", JsonPrimitive(it)) }.let(BridgeOutcome::Ok) } ?: fail("mtu failed")
            }
        },
        "bluetooth.bleConnectionPriority" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // Only the exact strings "high" and "lowPower" pick those priorities; any other
                // value, including a missing one or "HIGH", falls back to balanced.
                val p = when (jsonArg(r.args, "priority")) { "high" -> BluetoothGatt.CONNECTION_PRIORITY_HIGH; "lowPower" -> BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER; else -> BluetoothGatt.CONNECTION_PRIORITY_BALANCED }
                if (central.connectionPriority(id, p)) BridgeOutcome.Ok() else fail("priority failed")
            }
        },
        "bluetooth.bleServerAddService" to { r -> withRadio(r, BluetoothRadioLock.Flag.Server) { peripheral.addService(r.args)?.let(::fail) ?: BridgeOutcome.Ok() } },
        "bluetooth.bleServerRemoveService" to { r ->
            withRadioOwner(r) {
                val uuid = jsonArg(r.args, "uuid") ?: return@withRadioOwner missing("uuid")
                if (!peripheral.removeService(uuid)) return@withRadioOwner fail("remove failed")
                // The Server flag is dropped only when the last service goes; removing one of two
                // services leaves the flag held.
                if (!peripheral.hasServices()) radioLock.dropFlag(r.webAppId, BluetoothRadioLock.Flag.Server)
                BridgeOutcome.Ok()
            }
        },
        "bluetooth.bleServerClear" to { r ->
            withRadio(r, BluetoothRadioLock.Flag.Server) {
                // Goes through withRadio, so tryAcquire on the Server flag must succeed first;
                // because the block returns Ok, withRadio keeps the flag, so it is dropped here
                // explicitly.
                peripheral.clearServices()
                radioLock.dropFlag(r.webAppId, BluetoothRadioLock.Flag.Server)
                BridgeOutcome.Ok()
            }
        },
        "bluetooth.bleServerNotify" to { r -> withRadioOwner(r) { serverNotify(r) } },
        "bluetooth.bleServerRespond" to { r ->
            withRadioOwner(r) {
                val rid = jsonArg(r.args, "requestId") ?: return@withRadioOwner missing("requestId")
                // A missing status defaults to 0.
                val status = int(r.args, "status") ?: 0
                // The value is passed on exactly as fromB64 returns it; unlike the write handlers,
                // an absent base64 does not reject the request.
                val value = fromB64(jsonArg(r.args, "base64"))
                if (peripheral.respond(rid, status, value)) BridgeOutcome.Ok() else fail("unknown requestId")
            }
        },
        "bluetooth.bleReliableWriteBegin" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // Begin and execute report failure through their Boolean results.
                if (central.reliableBegin(id)) BridgeOutcome.Ok() else fail("begin failed")
            }
        },
        "bluetooth.bleReliableWriteExecute" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                if (central.reliableExecute(id)) BridgeOutcome.Ok() else fail("execute failed")
            }
        },
        "bluetooth.bleReliableWriteAbort" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // Abort reports success whatever reliableAbort does.
                central.reliableAbort(id); BridgeOutcome.Ok()
            }
        },
        "bluetooth.bleRefreshCache" to { r ->
            withGatt(r, claim = false) {
                val id = jsonArg(r.args, "deviceId") ?: return@withGatt missing("deviceId")
                // The Boolean result is returned as data under "refreshed" instead of turning
                // false into an error.
                buildJsonObject { put("refreshed", JsonPrimitive(central.refreshCache(id))) }.let(BridgeOutcome::Ok)
            }
        },
    )

    /**
     * Every method, SPP included, first needs the connect permission; then the caller's display
     * name is cached, the BLE table is tried, and the remaining SPP names are matched, with any
     * other method answered as unsupported with the method name as message.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(connectPermission()),
            "Bluetooth permission not granted"
        )?.let { return it }
        // Refreshed on every request so inUse can name holders that are not the radio owner, such
        // as a GATT claim holder or the SPP listen holder.
        appNames[request.webAppId] = appName(request.webAppId)
        bleHandlers[request.method]?.let { return it(request) }
        return when (request.method) {
            "bluetooth.sppConnect" -> sppConnect(request)
            "bluetooth.sppListen" -> sppListen(request)
            "bluetooth.sppListenStop" -> sppListenStop(request)
            "bluetooth.sppWrite" -> sppWrite(request)
            "bluetooth.sppClose" -> sppClose(request)
            "bluetooth.sppStatus" -> sppStatus(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    // ── lock-gated helpers ─────────────────────────────────────────────

    /** bleState reports the adapter snapshot plus the caller-relative
     *  `radioOwner` flag. */
    private fun bleState(request: BridgeRequest): BridgeOutcome {
        // Adapter state from the host is copied key by key into a new object.
        val base = host.stateJson()
        val obj = buildJsonObject {
            base.forEach { (k, v) -> put(k, v) }
            // Callers that are not the owner get no radioOwner key at all, not a false value.
            if (radioLock.ownerId == request.webAppId) {
                put("radioOwner", JsonPrimitive(true))
            }
        }
        return BridgeOutcome.Ok(obj)
    }

    /**
     * Run [block] under the shared radio lock. On [BridgeOutcome.Err] release
     * the flag; on success it stays held until the operation ends, when
     * [routeEmit] drops it.
     */
    private suspend fun withRadio(
        request: BridgeRequest, flag: BluetoothRadioLock.Flag, block: suspend () -> BridgeOutcome
    ): BridgeOutcome {
        // Order matters: permissions are checked and adapter receivers attached before the lock is
        // touched, so a denied permission never takes a flag.
        radioPermission(request)?.let { return it }
        ensureAdapterWatch()
        val name = appName(request.webAppId)
        // When tryAcquire refuses, the caller gets in_use and a toast naming the current owner.
        if (!radioLock.tryAcquire(request.webAppId, flag, name)) {
            return inUse(radioLock.ownerId, radio = true)
        }
        // The block runs with the flag already held, so it cannot be taken by another app
        // meanwhile.
        val outcome = block()
        // A server that still has services keeps its flag even when this
        // operation failed.
        val serverHeldStarted = flag == BluetoothRadioLock.Flag.Server &&
            peripheral.hasServices()
        // For example, a failing scan start drops Scanning, while a failing addService while two
        // services are still registered keeps Server held.
        if (outcome is BridgeOutcome.Err && !serverHeldStarted) {
            radioLock.dropFlag(request.webAppId, flag)
        }
        return outcome
    }

    /** Run [block] only when [webAppId] is the radio holder (server ops). */
    private suspend fun withRadioOwner(
        request: BridgeRequest, block: suspend () -> BridgeOutcome
    ): BridgeOutcome {
        radioPermission(request)?.let { return it }
        ensureAdapterWatch()
        // With no owner at all the call fails as "radio not held" rather than in_use.
        val owner = radioLock.ownerId ?: return fail("radio not held")
        if (owner != request.webAppId) return inUse(owner, radio = true)
        return block()
    }

    /**
     * Stop a radio op, enforcing OWNERSHIP: only the radio holder can stop the
     * adapter-wide scan/advertise — a non-owner's stop is rejected (`in_use`)
     * so it can't kill another app's session by calling the shared adapter
     * method. Stopping while the lock is vacant runs the stop and succeeds.
     * Releases the flag when the holder stops.
     */
    private suspend fun stopRadio(
        request: BridgeRequest, flag: BluetoothRadioLock.Flag, block: () -> Unit
    ): BridgeOutcome {
        radioPermission(request)?.let { return it }
        ensureAdapterWatch()
        val owner = radioLock.ownerId
        // A vacant lock lets anyone stop; an owner that is another app gets in_use.
        if (owner != null && owner != request.webAppId) return inUse(owner, radio = true)
        block()
        // Only this flag is dropped; other flags the owner holds, such as Server, stay.
        if (owner == request.webAppId) radioLock.dropFlag(request.webAppId, flag)
        return BridgeOutcome.Ok()
    }

    private fun bondedList(request: BridgeRequest): BridgeOutcome {
        ensureAdapterWatch()
        host.listenBonds()
        // The full system bonded list, narrowed below for callers that are not the radio owner.
        val all = host.bondedJson()
        // The radio holder sees the system-wide bonded list. Other apps only
        // see bonds of devices they hold a GATT claim on.
        if (radioLock.isRadioOwner(request.webAppId)) return BridgeOutcome.Ok(all)
        val own = radioLock.gattDevicesOf(request.webAppId)
        // Entries that are not objects or lack a string deviceId are excluded; each deviceId is
        // passed through bleMac before the membership test.
        val scoped = all.filter { b ->
            (b as? JsonObject)?.get("deviceId")?.jsonPrimitive
                ?.contentOrNull?.let { bleMac(it) in own } == true
        }
        return BridgeOutcome.Ok(JsonArray(scoped))
    }

    private fun bondMac(request: BridgeRequest, create: Boolean): BridgeOutcome {
        val raw = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        // Requires six colon-separated hex pairs in either case: "aa:bb:cc:dd:ee:ff" passes, while
        // "AABBCCDDEEFF" or dash-separated forms are rejected.
        if (!MAC_REGEX.matches(raw)) {
            return BridgeOutcome.Err("invalid_args", "deviceId must match AA:BB:CC:DD:EE:FF")
        }
        val mac = bleMac(raw)
        ensureAdapterWatch()
        host.listenBonds()
        // Only the radio holder or the app that GATT-claimed this device may
        // (un)bond it.
        val gattOwner = radioLock.gattOwner(mac)
        // When mayBondMac refuses, the error is picked in order: radio held by another app gives
        // radio in_use, else an existing device claim gives device in_use, else "not connected".
        if (!BluetoothEventRouter.mayBondMac(
                request.webAppId, radioLock.ownerId, gattOwner
            )
        ) {
            return if (radioLock.ownerId != null && radioLock.ownerId != request.webAppId) {
                inUse(radioLock.ownerId, radio = true)
            } else if (gattOwner != null) {
                inUse(gattOwner, radio = false)
            } else {
                fail("not connected")
            }
        }
        // createBond and removeBond report success as a Boolean, mapped to an error naming the
        // failed call.
        val ok = if (create) host.createBond(mac) else host.removeBond(mac)
        return if (ok) BridgeOutcome.Ok() else fail(if (create) "createBond failed" else "removeBond failed")
    }

    /**
     * Run [block] under a per-device GATT claim. [claim]=true (bleConnect)
     * acquires it; otherwise the caller must already own it. A claim taken by
     * bleConnect is dropped for this app if [block] returns an [BridgeOutcome.Err].
     */
    private suspend fun withGatt(
        request: BridgeRequest, claim: Boolean, block: suspend () -> BridgeOutcome
    ): BridgeOutcome {
        ensureAdapterWatch()
        // The raw deviceId, not passed through bleMac, is the key used for the claim checks below.
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        if (claim) {
            // A refused claim reports the current claim holder; if that lookup is null, inUse
            // falls back to the generic label.
            if (!radioLock.claimGatt(deviceId, request.webAppId)) {
                return inUse(radioLock.gattOwner(deviceId), radio = false)
            }
        } else {
            // Without any claim the device counts as not connected; a claim by another app gives
            // in_use.
            val owner = radioLock.gattOwner(deviceId) ?: return fail("not connected")
            if (owner != request.webAppId) return inUse(owner, radio = false)
        }
        val outcome = block()
        // Only a claiming call gives its claim back on failure, for example a bleConnect whose
        // central.connect returns false; failed reads or writes never release a claim.
        if (claim && outcome is BridgeOutcome.Err) radioLock.releaseGatt(deviceId)
        return outcome
    }

    /**
     * The permission list is chosen from the method name, so stopping a scan needs the same
     * permission as starting one.
     */
    private suspend fun radioPermission(request: BridgeRequest): BridgeOutcome? =
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            scanAdvertisePermissions(request.method),
            "BLUETOOTH_SCAN/ADVERTISE not granted"
        )

    // ── routing + ownership ──────────────────────────────────────────

    /** Attach the adapter and bond receivers when a BLE op is used. When the
     *  adapter goes off, every link, the server and every held flag/claim is
     *  dropped. */
    private fun ensureAdapterWatch() {
        // When the adapter turns off, every link and the server are closed and all flags and
        // claims are cleared.
        host.listenAdapter { central.closeAll(); peripheral.close(); radioLock.clearAll() }
        host.listenBonds()
    }

    /** Route a BLE event to the apps holding the radio or the device, updating
     *  the locks on end events. */
    private fun routeEmit(event: String, payload: String) {
        // The deviceId is passed through bleMac before any lock lookup; each helper parses the
        // payload again, and a payload that is not a JSON object yields null or false.
        val deviceId = payloadField(payload, "deviceId")?.let { bleMac(it) }
        val hasError = payloadHas(payload, "error")
        val connected = payloadBool(payload, "connected")
        val started = payloadBool(payload, "started")
        // Drop the radio flag whose operation this event ends.
        BluetoothEventRouter.flagToDrop(event, hasError, started)?.let {
            radioLock.dropOwnerFlag(it)
        }

        // A device disconnected: free its GATT claim and deliver only to the
        // app that held it.
        if (event == "bluetooth.bleConnection" && connected == false && deviceId != null) {
            // The owner is read before releaseGatt clears it; the event goes only to that owner,
            // and when there is none it goes to nobody.
            val owner = radioLock.gattOwner(deviceId)
            radioLock.releaseGatt(deviceId)
            if (owner != null) dispatch(setOf(owner), event, payload)
            return
        }

        // The router picks recipients from the event, the device, the radio owner, the device's
        // claim holder and the apps that registered interest.
        val targets = BluetoothEventRouter.targets(
            event,
            deviceId,
            radioLock.ownerId,
            deviceId?.let { radioLock.gattOwner(it) },
            radioLock.interestedAppIds()
        )
        // An empty target set means the event is not delivered at all.
        if (targets.isNotEmpty()) dispatch(targets, event, payload)
    }

    /** Deliver an event to the given apps; dropped when the bridge service
     *  isn't running. */
    private fun dispatch(targets: Set<String>, event: String, payload: String) {
        // With no running bridge service the event is dropped silently.
        val svc = BridgeService.instanceOrNull() ?: return
        // Launched on the module scope so the caller, often a Bluetooth callback, does not wait
        // for the suspending dispatch.
        scope.launch { svc.dispatchToApps(targets, event, payload) }
    }

    private fun payloadField(payload: String, key: String): String? =
        runCatching { bridgeJson.parseToJsonElement(payload).jsonObject }
            .getOrNull()?.get(key)?.jsonPrimitive?.contentOrNull

    private fun payloadBool(payload: String, key: String): Boolean? =
        runCatching { bridgeJson.parseToJsonElement(payload).jsonObject }
            .getOrNull()?.get(key)?.jsonPrimitive?.booleanOrNull

    /**
     * Only key presence counts, so {"error": null} still counts as having an error; unparseable
     * payloads count as not having it.
     */
    private fun payloadHas(payload: String, key: String): Boolean =
        runCatching { bridgeJson.parseToJsonElement(payload).jsonObject.containsKey(key) }
            .getOrDefault(false)

    // ── scan / connect / gatt ops ─────────────────────────────────────

    private suspend fun scanStart(request: BridgeRequest): BridgeOutcome {
        // Scanning needs BLUETOOTH_SCAN on API 31+.
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            scanAdvertisePermissions("bluetooth.bleScanStart"),
            "BLUETOOTH_SCAN not granted"
        )?.let { return it }
        // startScan returns an error string or null, mapped the same way as the advertise handler.
        val err = central.startScan(request.args)
        return if (err != null) fail(err) else BridgeOutcome.Ok()
    }

    private suspend fun connect(request: BridgeRequest): BridgeOutcome {
        val address = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        // autoConnect defaults to false when absent.
        val autoConnect = bool(request.args, "autoConnect", false)
        return if (central.connect(address, autoConnect)) BridgeOutcome.Ok() else fail("connect failed")
    }

    private suspend fun read(request: BridgeRequest): BridgeOutcome {
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        val service = jsonArg(request.args, "service") ?: return missing("service")
        val characteristic = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
        val bytes = central.read(deviceId, service, characteristic) ?: return fail("read failed")
        // NO_WRAP keeps the Base64 text on one line with no trailing newline.
        return BridgeOutcome.Ok(buildJsonObject { put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP))) })
    }

    private suspend fun write(request: BridgeRequest): BridgeOutcome {
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        val service = jsonArg(request.args, "service") ?: return missing("service")
        val characteristic = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
        // A null from fromB64 is reported as a missing base64 argument.
        val value = fromB64(jsonArg(request.args, "base64")) ?: return missing("base64")
        val noResponse = jsonArg(request.args, "writeType") == "noResponse"
        val signed = jsonArg(request.args, "writeType") == "signed"
        // Exactly "signed" or "noResponse" select those write types; any other writeType, or none,
        // uses the default write with response.
        val wt = when {
            signed -> BluetoothGattCharacteristic.WRITE_TYPE_SIGNED
            noResponse -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val ok = central.write(deviceId, service, characteristic, value, wt)
        return if (ok) BridgeOutcome.Ok() else fail("write failed")
    }

    private suspend fun readDesc(request: BridgeRequest): BridgeOutcome {
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        val service = jsonArg(request.args, "service") ?: return missing("service")
        val characteristic = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
        val descriptor = jsonArg(request.args, "descriptor") ?: return missing("descriptor")
        // A null from readDescriptor is reported as "readDescriptor failed"; otherwise the bytes
        // are returned Base64 encoded like a read.
        val bytes = central.readDescriptor(deviceId, service, characteristic, descriptor)
            ?: return fail("readDescriptor failed")
        return BridgeOutcome.Ok(buildJsonObject { put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP))) })
    }

    private suspend fun writeDesc(request: BridgeRequest): BridgeOutcome {
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        val service = jsonArg(request.args, "service") ?: return missing("service")
        val characteristic = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
        val descriptor = jsonArg(request.args, "descriptor") ?: return missing("descriptor")
        val value = fromB64(jsonArg(request.args, "base64")) ?: return missing("base64")
        val ok = central.writeDescriptor(deviceId, service, characteristic, descriptor, value)
        return if (ok) BridgeOutcome.Ok() else fail("writeDescriptor failed")
    }

    private suspend fun notify(request: BridgeRequest, enable: Boolean): BridgeOutcome {
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        val service = jsonArg(request.args, "service") ?: return missing("service")
        val characteristic = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
        // The same call turns notifications on or off, chosen by enable.
        val ok = central.notify(deviceId, service, characteristic, enable)
        return if (ok) BridgeOutcome.Ok() else fail("notify failed")
    }

    /** Push a notification/indication from the local server characteristic to
     *  the connected subscriber (confirm: notify|indicate). */
    private fun serverNotify(request: BridgeRequest): BridgeOutcome {
        val deviceId = jsonArg(request.args, "deviceId") ?: return missing("deviceId")
        val service = jsonArg(request.args, "service") ?: return missing("service")
        val characteristic = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
        val value = fromB64(jsonArg(request.args, "base64")) ?: return missing("base64")
        // Only "indicate" asks for an indication; any other confirm value, or none, sends a plain
        // notification.
        val indicate = jsonArg(request.args, "confirm") == "indicate"
        val ok = peripheral.notify(deviceId, service, characteristic, value, indicate)
        return if (ok) BridgeOutcome.Ok() else fail("serverNotify failed")
    }

    /** Turn the Bluetooth radio ON via the system consent dialog. Suspends
     *  until the activity resolves; replies with the resulting power state. */
    private suspend fun enable(): BridgeOutcome {
        // With no adapter the call fails before any activity is shown.
        val adapter = host.adapter() ?: return fail("Bluetooth not available")
        // An adapter that is already on answers enabled=true at once, with no dialog.
        if (adapter.isEnabled) return BridgeOutcome.Ok(buildJsonObject { put("enabled", JsonPrimitive(true)) })
        // The random id ties the activity's result to this waiting call through
        // BridgeAccessoryPicks.
        val requestId = UUID.randomUUID().toString()
        val deferred = BridgeAccessoryPicks.registerBleEnable(requestId)
        val intent = Intent(context, BluetoothEnableActivity::class.java).apply {
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("requestId", requestId)
        }
        context.startActivity(intent)
        // The reply is Ok even when the awaited result is false; the caller reads the enabled
        // field.
        val enabled = deferred.await()
        return BridgeOutcome.Ok(buildJsonObject { put("enabled", JsonPrimitive(enabled)) })
    }

    // ── classic SPP ──────────────────────────────────────────────────

    private suspend fun sppConnect(request: BridgeRequest): BridgeOutcome {
        val mac = jsonArg(request.args, "mac")
            ?: return BridgeOutcome.Err("invalid_args", "mac required")
        if (!MAC_REGEX.matches(mac)) {
            return BridgeOutcome.Err("invalid_args", "mac must match AA:BB:CC:DD:EE:FF")
        }
        // Without a uuid argument the default SPP_UUID is used; an unparseable uuid is
        // invalid_args.
        val uuidStr = jsonArg(request.args, "uuid") ?: SPP_UUID
        val uuid = runCatching { UUID.fromString(uuidStr) }.getOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "invalid uuid")

        // Close any prior socket for this app before opening a new one.
        closeQuietly(request.webAppId)

        // The app's old socket is already closed by here, so a connect that then fails leaves the
        // app with no socket.
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return BridgeOutcome.Err("unsupported", "Bluetooth not available")
        if (!adapter.isEnabled) {
            return BridgeOutcome.Err("unsupported", "Bluetooth is disabled")
        }

        // The RFCOMM connect blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // Discovery is cancelled first, since an ongoing discovery slows RFCOMM
                // connection.
                adapter.cancelDiscovery()
                val device = adapter.getRemoteDevice(mac)
                @SuppressLint("MissingPermission")
                val sock = device.createInsecureRfcommSocketToServiceRecord(uuid)
                // A failed connect closes the half-open socket before rethrowing to the outer
                // catch.
                try { sock.connect() } catch (t: Throwable) { runCatching { sock.close() }; throw t }
                // The socket and MAC are stored before the read pump starts, so the pump's first
                // chunk already finds the MAC.
                sockets[request.webAppId] = sock
                macs[request.webAppId] = bleMac(mac)
                startSppRead(request.webAppId, sock)
                BridgeOutcome.Ok()
            } catch (t: Throwable) {
                // Every failure, from device lookup to connect, collapses into the same error
                // text.
                BridgeOutcome.Err("unsupported", "sppConnect failed")
            }
        }
    }

    /** Pump incoming SPP bytes to the owning app until the socket closes. */
    internal fun startSppRead(webAppId: String, sock: BluetoothSocket) {
        scope.launch {
            // One 1024-byte buffer is reused; each read emits one event holding exactly count
            // bytes, so a burst may arrive split across several events.
            val buffer = ByteArray(1024)
            try {
                val input = sock.inputStream
                while (true) {
                    val count = input.read(buffer)
                    // read returns -1 at end of stream; an exception, such as one from
                    // closeQuietly closing the socket, also ends the loop silently.
                    if (count < 0) break
                    val payload = buildJsonObject {
                        put("base64", JsonPrimitive(Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP)))
                        // The MAC is looked up per chunk and becomes an empty string once the
                        // entry is gone.
                        put("mac", JsonPrimitive(macs[webAppId] ?: ""))
                    }.toString()
                    // The data event goes only to the app that owns this socket.
                    BridgeService.instanceOrNull()?.emit(webAppId, "bluetooth.sppData", payload)
                }
            } catch (_: Exception) {
            }
            // Removes the entry only if it is still this socket, so a newer socket stored for the
            // same app, and its MAC, are kept.
            if (sockets.remove(webAppId, sock)) macs.remove(webAppId)
            runCatching { sock.close() }
        }
    }

    private suspend fun sppWrite(request: BridgeRequest): BridgeOutcome {
        // Without a stored socket the write fails as invalid_args "not connected".
        val sock = sockets[request.webAppId]
            ?: return BridgeOutcome.Err("invalid_args", "not connected")
        val text = jsonArg(request.args, "text")
        val base64 = jsonArg(request.args, "base64")
        // When both are given, text wins; for example text "hi" sends the two UTF-8 bytes, and
        // base64 is ignored.
        val bytes: ByteArray = when {
            text != null -> text.toByteArray(Charsets.UTF_8)
            base64 != null -> runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
                ?: return BridgeOutcome.Err("invalid_args", "invalid base64")
            else -> return BridgeOutcome.Err("invalid_args", "text or base64 required")
        }
        // write and flush block, so they run on IO; any exception becomes the same generic error.
        return withContext(Dispatchers.IO) {
            try {
                sock.outputStream.write(bytes)
                sock.outputStream.flush()
                BridgeOutcome.Ok()
            } catch (t: Throwable) {
                BridgeOutcome.Err("unsupported", "sppWrite failed")
            }
        }
    }

    private fun sppClose(request: BridgeRequest): BridgeOutcome {
        closeQuietly(request.webAppId)
        // Succeeds even when the app had no socket open.
        return BridgeOutcome.Ok()
    }

    private fun sppStatus(request: BridgeRequest): BridgeOutcome {
        val sock = sockets[request.webAppId]
        // A stored socket that is no longer connected reports false, and then the MAC is omitted.
        val connected = sock != null && sock.isConnected
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("connected", JsonPrimitive(connected))
                if (connected) macs[request.webAppId]?.let { put("mac", JsonPrimitive(it)) }
            }
        )
    }

    private fun sppListen(request: BridgeRequest): BridgeOutcome {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return fail("Bluetooth not available")
        val uuidStr = jsonArg(request.args, "uuid") ?: SPP_UUID
        // Same default uuid as sppConnect; an unparseable one fails as "invalid uuid".
        val uuid = parseListenUuid(uuidStr) ?: return fail("invalid uuid")
        // Single listen slot: another app can't take it over; the holder may
        // listen again.
        val holder = listenOwner
        if (holder != null && holder != request.webAppId) return inUse(holder, radio = false)
        // Lets the same holder listen again: its previous server socket and accept job are torn
        // down first.
        stopListen()
        // Listening uses a secured service record, unlike the insecure socket sppConnect opens.
        listenSocket = adapter.listenUsingRfcommWithServiceRecord("DeftSPP", uuid)
        listenOwner = request.webAppId
        // The coroutine accepts a single connection and then ends; the slot stays held until
        // stopListen.
        listenJob = scope.launch {
            try {
                @SuppressLint("MissingPermission")
                val accepted = listenSocket?.accept() ?: return@launch
                // An accepted peer replaces any socket the listening app already had.
                closeQuietly(request.webAppId)
                sockets[request.webAppId] = accepted
                // The remote address is passed through bleMac, or an empty string when the device
                // has none.
                macs[request.webAppId] = bleMac(accepted.remoteDevice?.address ?: "")
                val payload = buildJsonObject {
                    put("connected", JsonPrimitive(true))
                    put("address", JsonPrimitive(macs[request.webAppId] ?: ""))
                }.toString()
                // The connection event goes only to the listening app, before its read pump
                // starts.
                BridgeService.instanceOrNull()?.emit(request.webAppId, "bluetooth.sppConnection", payload)
                startSppRead(request.webAppId, accepted)
            } catch (_: Exception) {
            }
        }
        return BridgeOutcome.Ok()
    }

    private fun sppListenStop(request: BridgeRequest): BridgeOutcome {
        val holder = listenOwner
        // Another app's listener cannot be stopped; a vacant slot or the holder's own stop
        // succeeds.
        if (holder != null && holder != request.webAppId) return inUse(holder, radio = false)
        stopListen()
        return BridgeOutcome.Ok()
    }

    private fun parseListenUuid(s: String): UUID? = try { UUID.fromString(s) } catch (_: Throwable) { null }

    private fun stopListen() {
        // Cancelling the job alone does not interrupt the blocking accept, because coroutine
        // cancellation is cooperative; closing the server socket next is what unblocks it.
        listenJob?.cancel(); listenJob = null
        runCatching { listenSocket?.close() }
        listenSocket = null; listenOwner = null
    }

    internal fun closeQuietly(webAppId: String) {
        // Removing before closing means the read pump's conditional remove finds nothing left; the
        // close also makes the pump's blocked read throw and end.
        runCatching { sockets.remove(webAppId)?.close() }
        macs.remove(webAppId)
    }

    // ── ownership queries ────────────────────────────────────────────

    /** Current radio holder as (appId, displayName), or null. */
    fun radioOwner(): Pair<String, String>? {
        val id = radioLock.ownerId ?: return null
        // The app id doubles as the name when the lock stores none.
        return id to (radioLock.ownerName ?: id)
    }

    /** Release everything [webAppId] holds; see [releaseApp]. */
    fun releaseIfOwner(webAppId: String) = releaseApp(webAppId)

    // ── ownership ────────────────────────────────────────────────────

    /** Drop all radio/GATT state owned by [webAppId] and close its SPP
     *  socket and listener, so the device frees up. */
    fun releaseApp(webAppId: String) {
        // The lock reports what the app held: whether it owned the radio and which devices it had
        // claimed.
        val released = radioLock.releaseApp(webAppId)
        if (released.heldRadio) {
            // Both scanning and the peripheral are stopped whenever the app held the radio,
            // whichever flags it had.
            central.stopScan()
            peripheral.close()
        }
        // Close every device GATT this app claimed.
        central.disconnectAll(released.gattDevices)
        // The app's SPP socket is closed even if it never used BLE.
        closeQuietly(webAppId)
        // The listener is torn down only when this app holds the slot.
        if (listenOwner == webAppId) stopListen()
    }

    /** Full reset: closes every socket, link and the server, and clears all
     *  holds. */
    fun shutdown() {
        // The listener goes first so no new peer is accepted while sockets close.
        stopListen()
        // The keys are copied to a list first, because closeQuietly removes entries from the same
        // map.
        sockets.keys.toList().forEach { closeQuietly(it) }
        central.closeAll()
        peripheral.close()
        host.close()
        // Holds are cleared last, after every link and the server are closed.
        radioLock.clearAll()
    }

    // ── helpers ──────────────────────────────────────────────────────

    /** Shows a toast naming the current holder and returns a generic
     *  `in_use` error. */
    private fun inUse(holderId: String?, radio: Boolean): BridgeOutcome.Err {
        // The name comes from the stored radio owner name when the holder is the owner, otherwise
        // from the appNames cache, with the generic label for a null or unknown holder.
        val name = when {
            holderId == null -> context.getString(R.string.bt_radio_other_app)
            holderId == radioLock.ownerId && radioLock.ownerName != null -> radioLock.ownerName!!
            else -> appNames[holderId] ?: context.getString(R.string.bt_radio_other_app)
        }
        // The radio flag picks between the radio and the device wording for both strings.
        val transientRes = if (radio) R.string.bt_radio_in_use else R.string.bt_device_in_use
        val genericRes = if (radio) R.string.bt_radio_in_use_generic else R.string.bt_device_in_use_generic
        // The toast names the holder. Posted to the main looper, since callers
        // run off the UI thread.
        mainHandler.post {
            Toast.makeText(
                context.applicationContext,
                context.getString(transientRes, name),
                Toast.LENGTH_LONG
            ).show()
        }
        // The returned error does not name the holder.
        return BridgeOutcome.Err("in_use", context.getString(genericRes))
    }

    /** Display name of [webAppId], or a generic label when it is unknown. */
    private suspend fun appName(webAppId: String): String {
        // Looks the app up in the repository on every call; a missing app or name yields the
        // generic label.
        val name = DeftApp.instance.repository.getApp(webAppId)?.name
        return name ?: context.getString(R.string.bt_radio_other_app)
    }

    /**
     * API 31 and later use BLUETOOTH_CONNECT; older versions use the legacy BLUETOOTH permission.
     */
    private fun connectPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.BLUETOOTH

    /** The BLE scan/advertise permissions an operation needs, by method.
     *  Empty below API 31. */
    private fun scanAdvertisePermissions(method: String): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptyList()
        val out = mutableListOf<String>()
        // Matching is by substring of the method name: "bluetooth.bleScanStop" needs SCAN,
        // "bluetooth.bleServerNotify" needs ADVERTISE, and "bluetooth.bleBonded" needs nothing
        // extra.
        if (method.contains("Scan")) out.add(Manifest.permission.BLUETOOTH_SCAN)
        if (method.contains("Advertise") || method.contains("Server")) {
            out.add(Manifest.permission.BLUETOOTH_ADVERTISE)
        }
        return out
    }

    /**
     * Argument problems use the invalid_args code with "<name> required"; runtime failures use
     * unsupported with the given text.
     */
    private fun missing(name: String) = BridgeOutcome.Err("invalid_args", "$name required")
    private fun fail(msg: String) = BridgeOutcome.Err("unsupported", msg)

    companion object {
        // Default service UUID for sppConnect and sppListen when the request gives no uuid.
        private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
        // Anchored pattern for a colon-separated MAC address, shared by sppConnect and bondMac.
        private val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
    }
}
