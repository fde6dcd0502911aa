package app.deft.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * BLE peripheral: advertising and a GATT server. Read and write requests from remote centrals
 * are emitted with a `requestId`; the app answers them through [respond]. Client configuration
 * (CCCD) descriptors are answered here, since [notify] is how the app pushes values.
 */
class BlePeripheral(
    private val context: Context,
    private val host: BleAdapterHost,
    private val emit: (event: String, payloadJson: String) -> Unit,
) {
    private var advertising: AdvertiseCallback? = null
    private var server: BluetoothGattServer? = null

    /** A request waiting for the app's answer. */
    private class Pending(val device: BluetoothDevice, val requestId: Int, val offset: Int)

    private val pending = ConcurrentHashMap<String, Pending>()
    private val seq = AtomicLong()

    // ---- advertising ----

    /**
     * Start advertising. Args: `services` (UUIDs), `manufacturerId` with `manufacturerDataBase64`,
     * `includeName`, and `options` {`connectable` (default true), `mode` lowPower|balanced|lowLatency,
     * `txPower` ultraLow|low|medium|high}. The outcome arrives as `bluetooth.bleAdvertise`.
     */
    fun startAdvertise(args: JsonObject): String? {
        val advertiser = host.adapter()?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser
            ?: return "advertiser unavailable"
        stopAdvertise()
        val options = args["options"] as? JsonObject
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(
                when (options?.let { str(it, "mode") }) {
                    "lowPower" -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                    "lowLatency" -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                    else -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                },
            )
            .setTxPowerLevel(
                when (options?.let { str(it, "txPower") }) {
                    "ultraLow" -> AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
                    "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                    "high" -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                    else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                },
            )
            .setConnectable(options == null || bool(options, "connectable", true))
            .build()
        val data = AdvertiseData.Builder().setIncludeDeviceName(bool(args, "includeName"))
        for (raw in strArray(args, "services")) {
            val uuid = parseUuid(raw) ?: return "invalid service uuid: $raw"
            data.addServiceUuid(ParcelUuid(uuid))
        }
        val mfid = int(args, "manufacturerId")
        val mfdata = fromB64(str(args, "manufacturerDataBase64")) ?: return "invalid manufacturerDataBase64"
        if (mfid != null) data.addManufacturerData(mfid, mfdata)
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                emit("bluetooth.bleAdvertise", buildJsonObject { put("started", JsonPrimitive(true)) }.toString())
            }

            override fun onStartFailure(errorCode: Int) {
                if (advertising === this) advertising = null
                emit("bluetooth.bleAdvertise", buildJsonObject {
                    put("started", JsonPrimitive(false))
                    put("error", JsonPrimitive(errorCode))
                }.toString())
            }
        }
        return try {
            advertiser.startAdvertising(settings, data.build(), callback)
            advertising = callback
            null
        } catch (e: Exception) {
            e.message ?: "advertise failed"
        }
    }

    fun stopAdvertise() {
        val callback = advertising ?: return
        advertising = null
        runCatching { host.adapter()?.bluetoothLeAdvertiser?.stopAdvertising(callback) }
    }

    // ---- GATT server ----

    private val callback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            // A gone central can no longer be answered.
            if (!connected) pending.entries.removeIf { it.value.device.address == device.address }
            emit("bluetooth.bleServerConnection", buildJsonObject {
                put("deviceId", JsonPrimitive(bleMac(device.address)))
                put("connected", JsonPrimitive(connected))
                put("status", JsonPrimitive(status))
            }.toString())
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            emit("bluetooth.bleServerService", buildJsonObject {
                put("uuid", JsonPrimitive(service.uuid.toString()))
                put("status", JsonPrimitive(status))
            }.toString())
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, c: BluetoothGattCharacteristic) {
            request("bluetooth.bleServerReadRequest", device, requestId, offset, c, null, null, true)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, c: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            request("bluetooth.bleServerWriteRequest", device, requestId, offset, c, null, value, responseNeeded)
        }

        override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, d: BluetoothGattDescriptor) {
            if (d.uuid == BleCentral.CCCD) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                return
            }
            request("bluetooth.bleServerReadRequest", device, requestId, offset, d.characteristic, d, null, true)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, d: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            if (d.uuid == BleCentral.CCCD) {
                if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                return
            }
            request("bluetooth.bleServerWriteRequest", device, requestId, offset, d.characteristic, d, value, responseNeeded)
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }

    private fun request(
        event: String, device: BluetoothDevice, requestId: Int, offset: Int,
        c: BluetoothGattCharacteristic, d: BluetoothGattDescriptor?, value: ByteArray?, responseNeeded: Boolean,
    ) {
        val rid = "r${seq.incrementAndGet()}"
        if (responseNeeded) pending[rid] = Pending(device, requestId, offset)
        emit(event, buildJsonObject {
            if (responseNeeded) put("requestId", JsonPrimitive(rid))
            put("deviceId", JsonPrimitive(bleMac(device.address)))
            put("service", JsonPrimitive(c.service?.uuid?.toString().orEmpty()))
            put("characteristic", JsonPrimitive(c.uuid.toString()))
            d?.let { put("descriptor", JsonPrimitive(it.uuid.toString())) }
            put("offset", JsonPrimitive(offset))
            value?.let { put("base64", JsonPrimitive(b64(it))) }
        }.toString())
    }

    private fun openServer(): BluetoothGattServer? {
        server?.let { return it }
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return null
        return runCatching { manager.openGattServer(context, callback) }.getOrNull()?.also { server = it }
    }

    /**
     * Add a primary service. Args: `uuid` and `characteristics`, each {`uuid`, `properties`
     * (read, write, writeNoResponse, notify, indicate), `permissions` (read, write), `descriptors`
     * [{`uuid`, `permissions`}]}. Notify and indicate characteristics get a CCCD.
     */
    fun addService(args: JsonObject): String? {
        val uuid = str(args, "uuid")?.let(::parseUuid) ?: return "uuid required"
        val service = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (c in objArray(args, "characteristics")) {
            val cu = str(c, "uuid")?.let(::parseUuid) ?: return "characteristic uuid required"
            val props = strArray(c, "properties").fold(0) { acc, p -> acc or (PROPERTIES[p] ?: return "unknown property: $p") }
            val perms = permissions(strArray(c, "permissions")) ?: return "unknown permission"
            val ch = BluetoothGattCharacteristic(cu, props, perms)
            for (d in objArray(c, "descriptors")) {
                val du = str(d, "uuid")?.let(::parseUuid) ?: return "descriptor uuid required"
                ch.addDescriptor(BluetoothGattDescriptor(du, permissions(strArray(d, "permissions")) ?: return "unknown permission"))
            }
            val notifies = (props and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0
            if (notifies && ch.getDescriptor(BleCentral.CCCD) == null) {
                ch.addDescriptor(BluetoothGattDescriptor(BleCentral.CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            service.addCharacteristic(ch)
        }
        val s = openServer() ?: return "GATT server unavailable"
        return if (runCatching { s.addService(service) }.getOrDefault(false)) null else "addService failed"
    }

    fun removeService(uuid: String): Boolean {
        val s = server ?: return false
        val service = parseUuid(uuid)?.let(s::getService) ?: return false
        return runCatching { s.removeService(service) }.getOrDefault(false)
    }

    fun hasServices(): Boolean = server?.services?.isNotEmpty() == true

    fun clearServices() {
        runCatching { server?.clearServices() }
    }

    /** Answer the pending request [rid]; false when it is unknown or already answered. */
    fun respond(rid: String, status: Int, value: ByteArray?): Boolean {
        val p = pending.remove(rid) ?: return false
        val s = server ?: return false
        return runCatching { s.sendResponse(p.device, p.requestId, status, p.offset, value) }.getOrDefault(false)
    }

    /** Push [value] of a local characteristic to the connected central [deviceId]. */
    fun notify(deviceId: String, service: String, characteristic: String, value: ByteArray, indicate: Boolean): Boolean {
        val s = server ?: return false
        val device = host.device(deviceId) ?: return false
        val c = parseUuid(service)?.let(s::getService)
            ?.getCharacteristic(parseUuid(characteristic) ?: return false) ?: return false
        return runCatching {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                s.notifyCharacteristicChanged(device, c, indicate, value) == BluetoothStatusCodes.SUCCESS
            } else {
                c.value = value
                s.notifyCharacteristicChanged(device, c, indicate)
            }
        }.getOrDefault(false)
    }

    /** Stop advertising and close the server. */
    fun close() {
        stopAdvertise()
        pending.clear()
        server?.let { runCatching { it.clearServices() }; runCatching { it.close() } }
        server = null
    }

    private fun permissions(names: List<String>): Int? = names.fold(0) { acc, p ->
        acc or when (p) {
            "read" -> BluetoothGattCharacteristic.PERMISSION_READ
            "write" -> BluetoothGattCharacteristic.PERMISSION_WRITE
            else -> return null
        }
    }

    private companion object {
        val PROPERTIES = mapOf(
            "read" to BluetoothGattCharacteristic.PROPERTY_READ,
            "write" to BluetoothGattCharacteristic.PROPERTY_WRITE,
            "writeNoResponse" to BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            "notify" to BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            "indicate" to BluetoothGattCharacteristic.PROPERTY_INDICATE,
        )
    }
}
