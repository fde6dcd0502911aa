package app.deft.bridge.modules

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Base64

import app.deft.bridge.BridgeAccessoryPicks
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.jsonArg
import app.deft.ui.usb.UsbPermissionActivity

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `usb.*` — control, bulk and interrupt transfers to attached devices.
 *
 * Devices without OS permission need the user to approve them in the permission
 * dialog ([requestPermission] / the prompt in [open]). A device is open in at most
 * one web app at a time.
 */
class UsbModule(private val context: Context) : BridgeModule {

    // (webAppId, deviceName) → open connection. Keyed per app so two web apps can
    // hold distinct devices but never the same one.
    private val openConnections = ConcurrentHashMap<String, UsbDeviceConnection>()

    // Interfaces we've explicitly claimed, per (webAppId, deviceName). Bulk and
    // interrupt transfers are only allowed on endpoints that belong to one of these.
    private val claimed = ConcurrentHashMap<String, MutableSet<Int>>()

    /**
     * Unknown methods are reported as unsupported and are never routed.
     */
    override suspend operator fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "usb.list" -> list()
        "usb.requestPermission" -> requestPermission(request)
        "usb.open" -> open(request)
        "usb.close" -> close(request)
        "usb.claimInterface" -> claim(request, claim = true)
        "usb.releaseInterface" -> claim(request, claim = false)
        "usb.controlTransfer" -> controlTransfer(request)
        "usb.bulkTransfer" -> endpointTransfer(request, UsbConstants.USB_ENDPOINT_XFER_BULK)
        "usb.interruptTransfer" -> endpointTransfer(request, UsbConstants.USB_ENDPOINT_XFER_INT)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /** Every attached device, metadata only. */
    private fun list(): BridgeOutcome {
        // Listing needs no device permission and opens nothing.
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return BridgeOutcome.Ok(buildJsonArray {
            manager.deviceList.values.forEach { add(deviceJson(it)) }
        })
    }

    /** Show the system "allow access?" dialog for a device. Needs the user present. */
    private suspend fun requestPermission(request: BridgeRequest): BridgeOutcome {
        val deviceName = request.args.jsonArg("deviceName")
            ?: return BridgeOutcome.Err("invalid_args", "deviceName required")
        if (request.background) {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceName }
            // No UI in the background.
            if (device != null && !manager.hasPermission(device)) {
                return BridgeOutcome.Err("needs_foreground", "Open the app to do this")
            }
        }
        // null means the dialog went unanswered within PERMISSION_TIMEOUT_MS.
        val granted = awaitPermission(deviceName) ?: return noAnswer()
        return BridgeOutcome.Ok(buildJsonObject { put("granted", granted) })
    }

    /**
     * Open a device for this web app. If permission is already held we open it in the
     * background; otherwise we show the permission dialog (requires user presence). A
     * device already open by another web app is denied.
     */
    private suspend fun open(request: BridgeRequest): BridgeOutcome {
        val deviceName = request.args.jsonArg("deviceName")
            ?: return BridgeOutcome.Err("invalid_args", "deviceName required")
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: return BridgeOutcome.Err("invalid_args", "device not attached")

        // Permission is settled before the exclusivity check, so a denied user never learns
        // whether another web app holds the device.
        if (!manager.hasPermission(device)) {
            if (request.background) {
                // No UI in the background.
                return BridgeOutcome.Err("needs_foreground", "Open the app to do this")
            }
            val granted = awaitPermission(deviceName) ?: return noAnswer()
            if (!granted) return BridgeOutcome.Err("cancelled", "USB permission denied")
        }

        // Re-opening is idempotent for the caller: close our own handle first.
        closeOwned(request.webAppId, deviceName)
        // Device-level exclusivity: refuse if any *other* web app holds it.
        if (openConnections.keys.any { it.endsWith("\u0000$deviceName") }) {
            // Our own key was removed just above, so any match left here belongs to another web
            // app.
            return BridgeOutcome.Err("not_granted", "device is open in another web app")
        }

        val connection = manager.openDevice(device)
            ?: return BridgeOutcome.Err("unsupported", "could not open device")
        // The connection is stored only after openDevice succeeded.
        openConnections[key(request.webAppId, deviceName)] = connection
        return BridgeOutcome.Ok(buildJsonObject { put("opened", true) })
    }

    /** Close one device (if `deviceName` given) or every device this app holds. */
    private fun close(request: BridgeRequest): BridgeOutcome {
        val deviceName = request.args.jsonArg("deviceName")
        if (deviceName != null) {
            // closeOwned also drops this app's claims on the device. Closing a device that was not
            // open is not an error.
            closeOwned(request.webAppId, deviceName)
        } else {
            val prefix = request.webAppId + "\u0000"
            // The separator is part of the prefix so that closing "app1" does not also close the
            // devices held by "app10".
            openConnections.keys.filter { it.startsWith(prefix) }
                .forEach { openConnections.remove(it)?.close() }
        }
        // Ok is returned even when nothing was open.
        return BridgeOutcome.Ok()
    }

    /**
     * Resolves the open device + connection for this web app, or `null` if its
     * `deviceName` isn't held. Used by the other calls so each one operates on a
     * device this app opened.
     */
    private fun owned(request: BridgeRequest): Pair<UsbDevice, UsbDeviceConnection>? {
        val deviceName = request.args.jsonArg("deviceName") ?: return null
        // The key includes the caller's webAppId, so a device opened by another web app is never
        // found here.
        val connection = openConnections[key(request.webAppId, deviceName)] ?: return null
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A device detached after opening also yields null and is reported as not open.
        val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceName } ?: return null
        return device to connection
    }

    private fun notOpen() =
        BridgeOutcome.Err("invalid_args", "open the device with usb.open first")

    /** Claim / release an interface so its endpoints may be used. */
    private fun claim(request: BridgeRequest, claim: Boolean): BridgeOutcome {
        val (device, connection) = owned(request) ?: return notOpen()
        val ifaceNo = UsbTransfers.int(request.args, "interface", 0..255)
            ?: return BridgeOutcome.Err("invalid_args", "interface number required")
        // This matches on the interface id, not its position. When alternate settings share an id,
        // the first one listed is used.
        val intf = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.id == ifaceNo }
            ?: return BridgeOutcome.Err("invalid_args", "no interface $ifaceNo")
        val key = key(request.webAppId, device.deviceName)
        if (claim) {
            // Forcing happens only when the argument is exactly the string "true".
            val force = request.args.jsonArg("force") == "true"
            if (!connection.claimInterface(intf, force)) {
                return BridgeOutcome.Err("in_use", "interface $ifaceNo is busy")
            }
            // The claim is recorded only after the connection accepted it, so a busy interface
            // never unlocks its endpoints.
            claimed.getOrPut(key) { mutableSetOf() }.add(ifaceNo)
        } else {
            connection.releaseInterface(intf)
            // The recorded claim is dropped whatever releaseInterface reports.
            claimed[key]?.remove(ifaceNo)
        }
        return BridgeOutcome.Ok()
    }

    /** Endpoint-0 control transfer. */
    private suspend fun controlTransfer(request: BridgeRequest): BridgeOutcome {
        val connection = owned(request)?.second ?: return notOpen()
        val args = request.args
        val requestType = UsbTransfers.int(args, "requestType", 0..255)
            ?: return BridgeOutcome.Err("invalid_args", "requestType 0..255 required")
        val requestCode = UsbTransfers.int(args, "request", 0..255)
            ?: return BridgeOutcome.Err("invalid_args", "request 0..255 required")
        // value and index are 16-bit fields and default to 0 when absent.
        val value = UsbTransfers.int(args, "value", 0..65535) ?: 0
        val index = UsbTransfers.int(args, "index", 0..65535) ?: 0
        val plan = UsbTransfers.plan(args, ::decodeB64).getOrElse {
            return BridgeOutcome.Err("invalid_args", it.message ?: "bad transfer")
        }
        // The direction comes from requestType. An IN request must carry a length and an OUT
        // request must carry base64 data.
        val directionIsIn = UsbTransfers.isInRequest(requestType)
        if (directionIsIn != (plan is UsbTransfers.Plan.In)) {
            return BridgeOutcome.Err("invalid_args",
                if (directionIsIn) "IN request needs length" else "OUT request needs base64")
        }
        val timeoutMs = UsbTransfers.timeout(args)
        return withContext(Dispatchers.IO) {
            when (plan) {
                is UsbTransfers.Plan.Out -> transferResult(
                    connection.controlTransfer(requestType, requestCode, value, index,
                        plan.bytes, plan.bytes.size, timeoutMs), null)
                is UsbTransfers.Plan.In -> {
                    // The buffer is sized to the requested length. The transfer may fill less of
                    // it, and transferResult trims to the count.
                    val buf = ByteArray(plan.length)
                    transferResult(
                        connection.controlTransfer(requestType, requestCode, value, index,
                            buf, buf.size, timeoutMs), buf)
                }
            }
        }
    }

    /**
     * Bulk / interrupt transfer on an endpoint of a claimed interface. The two
     * operations differ only by the required endpoint [type], so they share this body.
     */
    private suspend fun endpointTransfer(
        request: BridgeRequest,
        type: Int,
    ): BridgeOutcome {
        val (device, connection) = owned(request) ?: return notOpen()
        val address = UsbTransfers.int(request.args, "endpoint", 0..255)
            ?: return BridgeOutcome.Err("invalid_args", "endpoint address required")
        val key = key(request.webAppId, device.deviceName)
        // Find the endpoint among the interfaces this app has claimed.
        val claimedIfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            .filter { it.id in (claimed[key] ?: emptySet()) }
        // Only endpoints of interfaces this app claimed are searched. An endpoint that exists on
        // an unclaimed interface is rejected here.
        val endpoint = claimedIfaces.flatMap { iface ->
            (0 until iface.endpointCount).map { iface.getEndpoint(it) }
        }.firstOrNull { it.address == address }
            ?: return BridgeOutcome.Err("invalid_args",
                "endpoint $address is not on a claimed interface")
        if (endpoint.type != type) {
            return BridgeOutcome.Err("invalid_args", "endpoint $address is not a " +
                (if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) "bulk" else "interrupt") + " endpoint")
        }
        val plan = UsbTransfers.plan(request.args, ::decodeB64).getOrElse {
            return BridgeOutcome.Err("invalid_args", it.message ?: "bad transfer")
        }
        // The direction comes from the endpoint address and must agree with the transfer plan.
        val directionIsIn = UsbTransfers.isInEndpoint(address)
        if (directionIsIn != (plan is UsbTransfers.Plan.In)) {
            return BridgeOutcome.Err("invalid_args",
                if (directionIsIn) "IN endpoint needs length"
                else "OUT endpoint needs base64")
        }
        val timeoutMs = UsbTransfers.timeout(request.args)
        return withContext(Dispatchers.IO) {
            // Interrupt endpoints also go through bulkTransfer. The endpoint type was already
            // checked against the requested operation above.
            when (plan) {
                is UsbTransfers.Plan.Out -> transferResult(
                    connection.bulkTransfer(endpoint, plan.bytes, plan.bytes.size, timeoutMs), null)
                is UsbTransfers.Plan.In -> {
                    val buf = ByteArray(plan.length)
                    transferResult(
                        connection.bulkTransfer(endpoint, buf, buf.size, timeoutMs), buf)
                }
            }
        }
    }

    /** Shared result shaping for all three transfer calls. `n < 0` means failure/timeout. */
    private fun transferResult(n: Int, inBuf: ByteArray?): BridgeOutcome {
        // A negative count covers both failure and timeout, and the two cannot be told apart here.
        if (n < 0) return BridgeOutcome.Err("unsupported", "transfer failed or timed out")
        return BridgeOutcome.Ok(buildJsonObject {
            put("transferred", n)
            // Only the first n bytes are encoded. For example, a 64-byte IN buffer that received
            // 18 bytes returns 18 bytes of base64, with no line breaks.
            if (inBuf != null) put("base64", Base64.encodeToString(inBuf, 0, n, Base64.NO_WRAP))
        })
    }

    /**
     * Malformed base64 makes Base64.decode throw. That failure becomes null here instead of
     * escaping.
     */
    private fun decodeB64(s: String): ByteArray? = runCatching {
        Base64.decode(s, Base64.DEFAULT)
    }.getOrNull()

    /**
     * A device was detached: closes every web app's open connection to [deviceName],
     * clears the per-interface claim bookkeeping, then emits `usb.disconnected` to
     * each affected web app.
     */
    fun onDetached(deviceName: String) {
        val keys = openConnections.keys.filter { it.endsWith("\u0000$deviceName") }
        keys.forEach { key ->
            openConnections.remove(key)?.let { runCatching { it.close() } }
            claimed.remove(key)
            val webAppId = key.removeSuffix("\u0000$deviceName")
            val payload = buildJsonObject { put("deviceName", deviceName) }.toString()
            // Without a running service no event is sent, but the connections are still closed and
            // the claims cleared.
            BridgeService.instanceOrNull()?.let { svc ->
                CoroutineScope(Dispatchers.Default).launch {
                    svc.emit(webAppId, "usb.disconnected", payload)
                }
            }
        }
    }

    /** Closes every open connection. */
    fun closeAll() {
        // Close failures are ignored so every connection is attempted before the map is cleared.
        openConnections.values.forEach { runCatching { it.close() } }
        openConnections.clear()
    }

    private fun closeOwned(webAppId: String, deviceName: String) {
        // Claims belong to the connection, so they are forgotten together with it.
        openConnections.remove(key(webAppId, deviceName))?.close()
        claimed.remove(key(webAppId, deviceName))
    }

    private fun key(webAppId: String, deviceName: String) = "$webAppId\u0000$deviceName"

    private fun noAnswer() =
        BridgeOutcome.Err("cancelled", "No answer to the USB permission request")

    /** Raise the system permission dialog and await the answer. `null` = no answer. */
    private suspend fun awaitPermission(deviceName: String): Boolean? {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: return false
        if (manager.hasPermission(device)) return true
        // A fresh random id pairs the dialog's answer with this one call, even when several
        // requests overlap.
        val requestId = UUID.randomUUID().toString()
        val deferred = BridgeAccessoryPicks.registerUsbPermission(requestId)
        context.startActivity(
            Intent(context, UsbPermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("requestId", requestId)
                .putExtra("deviceName", deviceName),
        )
        // A timeout yields null, which callers report as noAnswer. requestId is also completed
        // with false so that a late dialog answer has no pending request to land on.
        return withTimeoutOrNull(PERMISSION_TIMEOUT_MS) { deferred.await() }
            .also { if (it == null) BridgeAccessoryPicks.completeUsbPermission(requestId, false) }
    }

    /** JSON for one device, including every interface + endpoint descriptor. */
    private fun deviceJson(device: UsbDevice): JsonObject = buildJsonObject {
        put("deviceName", device.deviceName)
        put("vendorId", device.vendorId)
        put("productId", device.productId)
        put("deviceClass", device.deviceClass)
        // Name strings can be null, and then the key is omitted.
        device.productName?.let { put("productName", it) }
        device.manufacturerName?.let { put("manufacturerName", it) }
        put("interfaces", buildJsonArray {
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                add(buildJsonObject {
                    put("interface", iface.id)
                    put("alternate", iface.alternateSetting)
                    put("class", iface.interfaceClass)
                    put("subclass", iface.interfaceSubclass)
                    put("protocol", iface.interfaceProtocol)
                    put("endpoints", buildJsonArray {
                        for (e in 0 until iface.endpointCount) {
                            val ep = iface.getEndpoint(e)
                            add(buildJsonObject {
                                put("address", ep.address)
                                put("direction", if (UsbTransfers.isInEndpoint(ep.address)) "in" else "out")
                                // Any type other than bulk, interrupt or isochronous is reported
                                // as control.
                                put("type", when (ep.type) {
                                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                                    UsbConstants.USB_ENDPOINT_XFER_INT -> "interrupt"
                                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isochronous"
                                    else -> "control"
                                })
                                put("packetSize", ep.maxPacketSize)
                            })
                        }
                    })
                })
            }
        })
    }

    /**
     * 120_000 ms gives the user two minutes to answer.
     */
    private companion object {
        /** How long to wait for the user to answer the permission dialog. */
        const val PERMISSION_TIMEOUT_MS = 120_000L
    }
}
