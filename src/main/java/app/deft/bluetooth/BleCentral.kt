/*
 * Wraps Android's BLE scanner and GATT client behind calls that take JSON or plain arguments, and
 * reports events through emit as an event name plus a JSON string. Scan results, connection
 * changes, MTU and PHY updates and characteristic notifications are pushed through emit. Connect,
 * discovery and each GATT operation work differently: they register a CompletableDeferred in a
 * per-device map, start the Android call, then suspend until gattCallback completes that deferred
 * or a timeout expires. Open handles live in gatts keyed by the bleMac form of the address. Every
 * operation except connect looks its handle up there and returns null or false when absent, so
 * connect must succeed first and discover must finish before characteristic lookups find anything.
 */
package app.deft.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** BLE central (GATT client). Reads and writes await their completion
 * callback before returning. */
class BleCentral(
    private val context: Context,
    private val host: BleAdapterHost,
    private val emit: (event: String, payloadJson: String) -> Unit,
) {
    /**
     * Set only after the scanner's startScan returns without throwing; stopScan uses it to skip
     * stopping when no scan was started, and clears it afterwards.
     */
    private var scanning = false
    /**
     * Holds a handle from the moment connectGatt returns, before the link is confirmed. Entries
     * are removed by disconnect, by a failed or timed-out connect, by any non-connected state
     * change, and by closeAll.
     */
    private val gatts = ConcurrentHashMap<String, BluetoothGatt>()            // deviceId -> gatt

    // completion handshakes, keyed per device (+ operation kind)
    private val connectWait = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * Keyed by opKey, so there is one pending waiter per device and kind (read, write, dread,
     * dwrite). Reads complete with the payload or null; writes complete with an empty array on
     * success and null on failure.
     */
    private val opWait = ConcurrentHashMap<String, CompletableDeferred<ByteArray?>>() // read payload
    /**
     * The MTU, RSSI, PHY and discovery maps are keyed by the bleMac address alone, holding at most
     * one waiter per device. Callbacks remove the entry before completing it, so a late or
     * unsolicited callback finds nothing to complete.
     */
    private val mtuWait = ConcurrentHashMap<String, CompletableDeferred<Int>>()
    private val rssiWait = ConcurrentHashMap<String, CompletableDeferred<Int>>()
    private val phyWait = ConcurrentHashMap<String, CompletableDeferred<Pair<Int, Int>>>()
    private val discoverWait = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /**
     * Every scan report, single or batched, goes out as its own bluetooth.bleScanResult event. A
     * failure uses the same event name with only an error field carrying the platform error code.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            emit("bluetooth.bleScanResult", scanJson(result).toString())
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { emit("bluetooth.bleScanResult", scanJson(it).toString()) }
        }

        override fun onScanFailed(errorCode: Int) {
            emit("bluetooth.bleScanResult", buildJsonObject { put("error", JsonPrimitive(errorCode)) }.toString())
        }
    }

    /**
     * Each callback finds its waiter by removing the map entry for the device, then completes it,
     * so a deferred is completed at most once. The maps are concurrent because these callbacks
     * arrive from the Bluetooth stack rather than from the suspended caller.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val id = bleMac(gatt.device.address)
            // Any state other than STATE_CONNECTED counts as not connected, including connecting
            // and disconnecting.
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            if (!connected) { // also covers unexpected drops -> release the handle
                gatts.remove(id)
                gatt.close()
            }
            // The waiting connect succeeds only when the state is connected and the status is
            // GATT_SUCCESS. For example, a connected state with a non-zero status completes false,
            // and connect then tears the handle down.
            connectWait.remove(id)?.complete(connected && status == BluetoothGatt.GATT_SUCCESS)
            emit("bluetooth.bleConnection", buildJsonObject {
                put("deviceId", JsonPrimitive(id))
                put("status", JsonPrimitive(status))
                put("connected", JsonPrimitive(connected))
            }.toString())
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            discoverWait.remove(bleMac(gatt.device.address))?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            // Status 0 is GATT_SUCCESS; any other status completes with null, which read reports
            // the same way as a timeout.
            opWait.remove(opKey(gatt, "read"))?.complete(if (status == 0) value else null)
        }

        // Pre-API-33 form: the value comes from the characteristic's cached value field rather
        // than from a parameter.
        @Deprecated("pre-33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            opWait.remove(opKey(gatt, "read"))?.complete(if (status == 0) c.value else null)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The empty array only marks success; write checks the result for non-null and ignores
            // its contents.
            opWait.remove(opKey(gatt, "write"))?.complete(if (status == 0) ByteArray(0) else null)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            emitChar(gatt, c, value)
        }

        @Deprecated("pre-33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // The older callback reads the characteristic's value field, substituting an empty
            // array when it is null so the event always has a base64 field.
            emitChar(gatt, c, c.value ?: ByteArray(0))
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            opWait.remove(opKey(gatt, "dread"))?.complete(if (status == 0) value else null)
        }

        @Deprecated("pre-33")
        override fun onDescriptorRead(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            opWait.remove(opKey(gatt, "dread"))?.complete(if (status == 0) d.value else null)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            opWait.remove(opKey(gatt, "dwrite"))?.complete(if (status == 0) ByteArray(0) else null)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // A failed exchange completes with -1, which requestMtu filters out by requiring a
            // positive value. The bleMtu event is emitted regardless of status, carrying whatever
            // mtu the stack reported.
            mtuWait.remove(bleMac(gatt.device.address))?.complete(if (status == 0) mtu else -1)
            emit("bluetooth.bleMtu", buildJsonObject {
                put("deviceId", JsonPrimitive(bleMac(gatt.device.address)))
                put("mtu", JsonPrimitive(mtu))
            }.toString())
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            // Int.MIN_VALUE marks failure because any real RSSI is far above it; readRssi maps it
            // back to null.
            rssiWait.remove(bleMac(gatt.device.address))?.complete(if (status == 0) rssi else Int.MIN_VALUE)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, tx: Int, rx: Int, status: Int) {
            // Status is not checked here, so setPhy receives the reported PHY pair whether or not
            // the update succeeded.
            phyWait.remove(bleMac(gatt.device.address))?.complete(tx to rx)
            emit("bluetooth.blePhy", buildJsonObject {
                put("deviceId", JsonPrimitive(bleMac(gatt.device.address)))
                put("txPhy", JsonPrimitive(tx))
                put("rxPhy", JsonPrimitive(rx))
            }.toString())
        }

        override fun onPhyRead(gatt: BluetoothGatt, tx: Int, rx: Int, status: Int) {
            // PHY reads are handled exactly like updates: they complete the same phyWait entry and
            // emit blePhy.
            onPhyUpdate(gatt, tx, rx, status)
        }
    }

    private fun emitChar(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
        emit("bluetooth.bleCharacteristic", buildJsonObject {
            put("deviceId", JsonPrimitive(bleMac(gatt.device.address)))
            // The service UUID is an empty string when the characteristic has no parent service.
            put("service", JsonPrimitive(c.service?.uuid?.toString().orEmpty()))
            put("characteristic", JsonPrimitive(c.uuid.toString()))
            put("base64", JsonPrimitive(b64(value)))
        }.toString())
    }

    // ---- scan ----

    fun startScan(args: JsonObject): String? {
        // Returns null on success and an error message otherwise, so the caller gets a string
        // rather than an exception.
        val scanner = host.scanner() ?: return "scanner unavailable"
        // Filters that filterOf rejects are dropped silently; if all of them are rejected, the
        // scan runs unfiltered.
        val filters = objArray(args, "filters").mapNotNull { filterOf(it) }
        val options = (args["options"] as? JsonObject)
        val settings = scanSettings(options)
        return try {
            // An empty filter list is passed as null so the scanner reports every advertiser.
            if (filters.isEmpty()) scanner.startScan(null, settings, scanCallback)
            else scanner.startScan(filters, settings, scanCallback)
            scanning = true
            null
        } catch (e: Exception) {
            e.message ?: "scan failed"
        }
    }

    fun stopScan() {
        if (!scanning) return
        // runCatching keeps a stop on an unavailable adapter from throwing; the flag is cleared
        // either way.
        runCatching { host.scanner()?.stopScan(scanCallback) }
        scanning = false
    }

    // ---- connection ----

    suspend fun connect(address: String, autoConnect: Boolean): Boolean {
        val id = bleMac(address)
        // An existing handle counts as connected even if it is still waiting for its first
        // connection callback.
        gatts[id]?.let { return true } // already connected
        val device = host.device(id) ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // Registered before connectGatt so the state callback cannot fire before a waiter exists.
        connectWait[id] = deferred
        val gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            ?: return false
        // Stored before the wait so an early state callback for a dropped link can remove and
        // close it.
        gatts[id] = gatt
        // Waits up to 20 seconds, which matters when autoConnect is true and the device may be out
        // of range; a timeout counts as false.
        val ok = withTimeoutOrNull(20_000) { deferred.await() } ?: false
        if (!ok) {
            // Tears down the half-open handle and drops the waiter so a later callback completes
            // nothing.
            gatts.remove(id)?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
            connectWait.remove(id)
        }
        return ok
    }

    fun disconnect(address: String) {
        // Removing the handle first means operations issued after this call see no connection at
        // once.
        gatts.remove(bleMac(address))?.let {
            runCatching { it.disconnect() }
            runCatching { it.close() }
        }
    }

    fun disconnectAll(addresses: Collection<String>) = addresses.forEach { disconnect(it) }

    // ---- discovery ----

    suspend fun discover(address: String): Boolean {
        val gatt = gatts[bleMac(address)] ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // Registered before discoverServices so a fast onServicesDiscovered still finds its
        // waiter.
        discoverWait[bleMac(address)] = deferred
        if (!gatt.discoverServices()) return false
        // Returns false on a non-success status or after 15 seconds without onServicesDiscovered.
        return withTimeoutOrNull(15_000) { deferred.await() } ?: false
    }

    /**
     * Returns null when not connected. Before discovery completes the platform's services list is
     * empty, giving an empty services array. Properties and permissions are written as raw bit
     * masks.
     */
    fun servicesJson(address: String): JsonObject? {
        val gatt = gatts[bleMac(address)] ?: return null
        return buildJsonObject {
            putJsonArray("services") {
                gatt.services.orEmpty().forEach { s ->
                    add(buildJsonObject {
                        put("uuid", JsonPrimitive(s.uuid.toString()))
                        // Anything other than SERVICE_TYPE_PRIMARY is reported as secondary.
                        put("type", JsonPrimitive(if (s.type == BluetoothGattService.SERVICE_TYPE_PRIMARY) "primary" else "secondary"))
                        putJsonArray("included") { s.includedServices.orEmpty().forEach { add(JsonPrimitive(it.uuid.toString())) } }
                        putJsonArray("characteristics") {
                            s.characteristics.orEmpty().forEach { c ->
                                add(buildJsonObject {
                                    put("uuid", JsonPrimitive(c.uuid.toString()))
                                    // instanceId distinguishes characteristics that share a UUID
                                    // within a service.
                                    put("instanceId", JsonPrimitive(c.instanceId))
                                    put("properties", JsonPrimitive(c.properties))
                                    put("permissions", JsonPrimitive(c.permissions))
                                    putJsonArray("descriptors") { c.descriptors.orEmpty().forEach { add(JsonPrimitive(it.uuid.toString())) } }
                                })
                            }
                        }
                    })
                }
            }
        }
    }

    // ---- GATT ops ----

    suspend fun read(address: String, service: String, characteristic: String): ByteArray? {
        val gatt = gatts[bleMac(address)] ?: return null
        // charOf returns null for an unparseable UUID, or for a service or characteristic missing
        // from the discovered set.
        val c = charOf(gatt, service, characteristic) ?: return null
        val deferred = CompletableDeferred<ByteArray?>()
        opWait[opKey(gatt, "read")] = deferred
        val started = gatt.readCharacteristic(c)
        // A false start means the stack refused the request, for example while another operation
        // is in flight, so no callback will come.
        if (!started) return null
        // Null on a failed status or after 10 seconds.
        return withTimeoutOrNull(10_000) { deferred.await() }
    }

    suspend fun write(address: String, service: String, characteristic: String, bytes: ByteArray, writeType: Int): Boolean {
        val gatt = gatts[bleMac(address)] ?: return false
        val c = charOf(gatt, service, characteristic) ?: return false
        val deferred = CompletableDeferred<ByteArray?>()
        opWait[opKey(gatt, "write")] = deferred
        @Suppress("DEPRECATION")
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(c, bytes, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            c.writeType = writeType
            c.value = bytes
            gatt.writeCharacteristic(c)
        }
        if (!started) return false
        // True only when the callback reported status 0 within 10 seconds.
        return withTimeoutOrNull(10_000) { deferred.await() } != null
    }

    suspend fun readDescriptor(address: String, service: String, characteristic: String, descriptor: String): ByteArray? {
        val gatt = gatts[bleMac(address)] ?: return null
        val d = descOf(gatt, service, characteristic, descriptor) ?: return null
        val deferred = CompletableDeferred<ByteArray?>()
        opWait[opKey(gatt, "dread")] = deferred
        if (!gatt.readDescriptor(d)) return null
        return withTimeoutOrNull(10_000) { deferred.await() }
    }

    suspend fun writeDescriptor(address: String, service: String, characteristic: String, descriptor: String, bytes: ByteArray): Boolean {
        val gatt = gatts[bleMac(address)] ?: return false
        val d = descOf(gatt, service, characteristic, descriptor) ?: return false
        val deferred = CompletableDeferred<ByteArray?>()
        opWait[opKey(gatt, "dwrite")] = deferred
        @Suppress("DEPRECATION")
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(d, bytes) == BluetoothStatusCodes.SUCCESS
        } else {
            d.value = bytes
            gatt.writeDescriptor(d)
        }
        if (!started) return false
        return withTimeoutOrNull(10_000) { deferred.await() } != null
    }

    suspend fun notify(address: String, service: String, characteristic: String, enable: Boolean): Boolean {
        val gatt = gatts[bleMac(address)] ?: return false
        val c = charOf(gatt, service, characteristic) ?: return false
        // Enables local delivery first; onCharacteristicChanged then emits
        // bluetooth.bleCharacteristic events for this characteristic.
        if (!gatt.setCharacteristicNotification(c, enable)) return false
        val cccd = c.getDescriptor(CCCD) ?: return true // local-only enable, no remote CCCD
        // Indication wins when supported. For example, properties with both PROPERTY_NOTIFY and
        // PROPERTY_INDICATE set lead to writing ENABLE_INDICATION_VALUE.
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ->
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // Goes through writeDescriptor so the CCCD write waits on the dwrite entry like any other
        // descriptor write.
        return writeDescriptor(address, service, characteristic, cccd.uuid.toString(), value)
    }

    suspend fun requestMtu(address: String, mtu: Int): Int? {
        val gatt = gatts[bleMac(address)] ?: return null
        val deferred = CompletableDeferred<Int>()
        mtuWait[bleMac(address)] = deferred
        if (!gatt.requestMtu(mtu)) return null
        // A -1 from a failed exchange becomes null. The negotiated value can be smaller than
        // requested and is returned as is.
        return withTimeoutOrNull(10_000) { deferred.await() }?.takeIf { it > 0 }
    }

    suspend fun readRssi(address: String): Int? {
        val gatt = gatts[bleMac(address)] ?: return null
        val deferred = CompletableDeferred<Int>()
        rssiWait[bleMac(address)] = deferred
        if (!gatt.readRemoteRssi()) return null
        return withTimeoutOrNull(10_000) { deferred.await() }?.takeIf { it != Int.MIN_VALUE }
    }

    /**
     * No callback is awaited for this request, so the stack's immediate boolean is returned
     * directly.
     */
    fun connectionPriority(address: String, priority: Int): Boolean =
        gatts[bleMac(address)]?.requestConnectionPriority(priority) ?: false

    suspend fun setPhy(address: String, tx: Int, rx: Int, options: Int): Pair<Int, Int>? {
        val gatt = gatts[bleMac(address)] ?: return null
        val deferred = CompletableDeferred<Pair<Int, Int>>()
        phyWait[bleMac(address)] = deferred
        // setPreferredPhy gives no start result, so the outcome depends entirely on onPhyUpdate
        // arriving within 10 seconds.
        gatt.setPreferredPhy(tx, rx, options)
        return withTimeoutOrNull(10_000) { deferred.await() }
    }

    fun refreshCache(address: String): Boolean {
        // BluetoothGatt.refresh() is hidden; best-effort via reflection.
        val gatt = gatts[bleMac(address)] ?: return false
        return runCatching {
            // Any exception, including a missing method, yields false.
            BluetoothGatt::class.java.getMethod("refresh").invoke(gatt) as Boolean
        }.getOrDefault(false)
    }

    /**
     * Reliable writes wrap the individual write calls: begin, then the writes, then execute or
     * abort. These three return the stack's immediate result and do not wait for a callback.
     */
    fun reliableBegin(address: String): Boolean = gatts[bleMac(address)]?.beginReliableWrite() ?: false
    fun reliableExecute(address: String): Boolean = gatts[bleMac(address)]?.executeReliableWrite() ?: false
    fun reliableAbort(address: String) { gatts[bleMac(address)]?.abortReliableWrite() }

    fun closeAll() {
        stopScan()
        // Each step is wrapped separately so one failing handle does not stop the rest from being
        // closed.
        gatts.values.forEach { runCatching { it.disconnect() }; runCatching { it.close() } }
        gatts.clear()
    }

    // ---- helpers ----

    private fun charOf(gatt: BluetoothGatt, service: String, characteristic: String): BluetoothGattCharacteristic? {
        // The elvis returns exit charOf itself, so a bad service UUID or unknown service yields
        // null.
        val s = gatt.getService(parseUuid(service) ?: return null) ?: return null
        return s.getCharacteristic(parseUuid(characteristic) ?: return null)
    }

    private fun descOf(gatt: BluetoothGatt, service: String, characteristic: String, descriptor: String): BluetoothGattDescriptor? {
        return charOf(gatt, service, characteristic)?.getDescriptor(parseUuid(descriptor) ?: return null)
    }

    /**
     * For example, kind read gives the bleMac address followed by :read.
     */
    private fun opKey(gatt: BluetoothGatt, kind: String) = "${bleMac(gatt.device.address)}:$kind"

    private fun filterOf(obj: JsonObject): ScanFilter? {
        val b = ScanFilter.Builder()
        str(obj, "name")?.let { b.setDeviceName(it) }
        // Uppercased because the builder validates the address as uppercase hex. An address it
        // rejects makes the whole filter null rather than dropping just that field.
        str(obj, "address")?.let { runCatching { b.setDeviceAddress(it.uppercase()) }.getOrNull() ?: return null }
        // Only the first listed service UUID is used; an unparseable one is skipped and the filter
        // keeps its other fields.
        strArray(obj, "services").firstOrNull()?.let { uuid ->
            parseUuid(uuid)?.let { b.setServiceUuid(ParcelUuid(it)) }
        }
        str(obj, "namePrefix")?.let { /* no native prefix filter */ }
        val mfid = int(obj, "manufacturerId")
        val mfdata = fromB64(str(obj, "manufacturerDataBase64"))
        // Manufacturer data is set only when both the id and the payload are present; a builder
        // rejection voids the whole filter.
        if (mfid != null && mfdata != null) runCatching { b.setManufacturerData(mfid, mfdata) }.getOrNull() ?: return null
        return runCatching { b.build() }.getOrNull()
    }

    private fun scanSettings(options: JsonObject?): ScanSettings {
        val b = ScanSettings.Builder()
        // A missing or unknown scanMode falls back to balanced.
        val mode = when (options?.let { str(it, "scanMode") }) {
            "lowPower" -> ScanSettings.SCAN_MODE_LOW_POWER
            "balanced" -> ScanSettings.SCAN_MODE_BALANCED
            "lowLatency" -> ScanSettings.SCAN_MODE_LOW_LATENCY
            "opportunistic" -> ScanSettings.SCAN_MODE_OPPORTUNISTIC
            else -> ScanSettings.SCAN_MODE_BALANCED
        }
        b.setScanMode(mode)
        // A non-zero report delay makes results arrive batched through onBatchScanResults.
        options?.let { int(it, "reportDelayMs") }?.let { b.setReportDelay(it.toLong()) }
        // A missing or unknown callbackType falls back to all matches.
        val cb = when (options?.let { str(it, "callbackType") }) {
            "first" -> ScanSettings.CALLBACK_TYPE_FIRST_MATCH
            "matchLost" -> ScanSettings.CALLBACK_TYPE_MATCH_LOST
            else -> ScanSettings.CALLBACK_TYPE_ALL_MATCHES
        }
        b.setCallbackType(cb)
        // With no options object this is false; with options it defaults to true unless legacy is
        // given.
        b.setLegacy(options != null && bool(options, "legacy", true))
        // With no phy option, or an unknown one, the builder's default PHY is kept.
        when (options?.let { str(it, "phy") }) {
            "1m" -> b.setPhy(BluetoothDevice.PHY_LE_1M)
            "all" -> b.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            "coded" -> b.setPhy(BluetoothDevice.PHY_LE_CODED)
        }
        return b.build()
    }

    private fun scanJson(result: ScanResult): JsonObject = buildJsonObject {
        val device = result.device
        // deviceId and address carry the same value; a missing address becomes bleMac of an empty
        // string.
        put("deviceId", JsonPrimitive(bleMac(device.address ?: "")))
        put("address", JsonPrimitive(bleMac(device.address ?: "")))
        // Falls back to the name in the advertisement record, then to an empty string.
        put("name", JsonPrimitive(device.name ?: result.scanRecord?.deviceName ?: ""))
        put("rssi", JsonPrimitive(result.rssi))
        put("txPower", JsonPrimitive(result.txPower))
        put("isConnectable", JsonPrimitive(result.isConnectable))
        put("primaryPhy", JsonPrimitive(result.primaryPhy))
        put("secondaryPhy", JsonPrimitive(result.secondaryPhy))
        val record = result.scanRecord
        if (record != null) {
            putJsonArray("serviceUuids") {
                record.serviceUuids.orEmpty().forEach { add(JsonPrimitive(it.uuid.toString())) }
            }
            putJsonObject("serviceData") {
                record.serviceData?.forEach { (uuid, bytes) ->
                    put(uuid.uuid.toString(), JsonPrimitive(b64(bytes)))
                }
            }
            putJsonObject("manufacturerData") {
                val sp = record.manufacturerSpecificData
                // The SparseArray is keyed by manufacturer id, and each key becomes a decimal
                // string key in the JSON object.
                if (sp != null) for (i in 0 until sp.size()) {
                    put(sp.keyAt(i).toString(), JsonPrimitive(b64(sp.valueAt(i))))
                }
            }
            // The raw advertisement bytes are included alongside the parsed fields.
            record.bytes?.let { put("advertisementBase64", JsonPrimitive(b64(it))) }
        }
    }

    companion object {
        /**
         * Client Characteristic Configuration descriptor UUID, which notify writes to switch
         * remote notifications or indications on and off.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
