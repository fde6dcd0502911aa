package app.deft.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The device's Bluetooth adapter as BLE central and peripheral share it: adapter and device
 * lookup, the adapter state, bonding, and the adapter-power and bond-state broadcasts, which are
 * emitted as `bluetooth.bleAdapter` and `bluetooth.bleBond`.
 */
class BleAdapterHost(
    private val context: Context,
    private val emit: (event: String, payloadJson: String) -> Unit,
) {
    private var adapterReceiver: BroadcastReceiver? = null
    private var bondReceiver: BroadcastReceiver? = null

    fun adapter(): BluetoothAdapter? =
        runCatching { context.getSystemService(BluetoothManager::class.java)?.adapter }.getOrNull()

    /** The LE scanner; null when there is no adapter or it is off. */
    fun scanner(): BluetoothLeScanner? = adapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner

    /** The remote device at [id] (a MAC address); null for a malformed address or no adapter. */
    fun device(id: String): BluetoothDevice? {
        val mac = bleMac(id)
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return null
        return adapter()?.getRemoteDevice(mac)
    }

    fun stateJson(): JsonObject {
        val adapter = adapter()
        return buildJsonObject {
            put("available", JsonPrimitive(adapter != null))
            put("enabled", JsonPrimitive(adapter?.isEnabled == true))
            put("state", JsonPrimitive(stateName(adapter?.state ?: BluetoothAdapter.STATE_OFF)))
            put("le", JsonPrimitive(context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
            put("advertise", JsonPrimitive(runCatching { adapter?.isMultipleAdvertisementSupported == true }.getOrDefault(false)))
        }
    }

    /** Bonded devices as `{deviceId, name, type}`; empty without an adapter or permission. */
    fun bondedJson(): JsonArray {
        val devices = runCatching { adapter()?.bondedDevices.orEmpty() }.getOrDefault(emptySet())
        return JsonArray(devices.map { d ->
            buildJsonObject {
                put("deviceId", JsonPrimitive(bleMac(d.address)))
                put("name", JsonPrimitive(runCatching { d.name }.getOrNull()))
                put("type", JsonPrimitive(runCatching { d.type }.getOrDefault(BluetoothDevice.DEVICE_TYPE_UNKNOWN)))
            }
        })
    }

    fun createBond(mac: String): Boolean = runCatching { device(mac)?.createBond() == true }.getOrDefault(false)

    /** BluetoothDevice.removeBond() is hidden; best-effort via reflection. */
    fun removeBond(mac: String): Boolean = runCatching {
        val d = device(mac) ?: return false
        BluetoothDevice::class.java.getMethod("removeBond").invoke(d) as Boolean
    }.getOrDefault(false)

    /**
     * Watch the adapter power once: every change is emitted, and [onOff] runs when the adapter
     * turns off. Later calls while watching do nothing.
     */
    fun listenAdapter(onOff: () -> Unit) {
        if (adapterReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) onOff()
                emit("bluetooth.bleAdapter", buildJsonObject {
                    put("state", JsonPrimitive(stateName(state)))
                    put("enabled", JsonPrimitive(state == BluetoothAdapter.STATE_ON))
                }.toString())
            }
        }
        adapterReceiver = receiver
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** Watch bond-state changes once, emitting each. */
    fun listenBonds() {
        if (bondReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                val bond = when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                    BluetoothDevice.BOND_BONDED -> "bonded"
                    BluetoothDevice.BOND_BONDING -> "bonding"
                    else -> "none"
                }
                emit("bluetooth.bleBond", buildJsonObject {
                    put("deviceId", JsonPrimitive(bleMac(device.address)))
                    put("state", JsonPrimitive(bond))
                }.toString())
            }
        }
        bondReceiver = receiver
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** Stop both watches. */
    fun close() {
        adapterReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        bondReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        adapterReceiver = null
        bondReceiver = null
    }

    private fun stateName(state: Int): String = when (state) {
        BluetoothAdapter.STATE_ON -> "on"
        BluetoothAdapter.STATE_TURNING_ON -> "turningOn"
        BluetoothAdapter.STATE_TURNING_OFF -> "turningOff"
        else -> "off"
    }
}
