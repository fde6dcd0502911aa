package app.deft.ui.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.deft.bridge.BridgeAccessoryPicks

/**
 * Activity with no UI that asks the system for USB permission for one attached device, named by
 * [EXTRA_DEVICE_NAME]. It reports the result to [BridgeAccessoryPicks] under [EXTRA_REQUEST_ID]
 * and finishes as soon as the permission broadcast arrives.
 */
class UsbPermissionActivity : ComponentActivity() {

    private var requestId: String = ""
    private var receiverRegistered = false

    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                finishWith(granted)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing request id becomes blank, and then no result is reported for this launch,
        // either here or in onDestroy.
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: ""
        val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME) ?: ""
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // The device is matched by its device name. If it is no longer attached, the request is
        // reported as denied straight away.
        val device = usbManager.deviceList.values.firstOrNull { it.deviceName == deviceName }
        if (device == null) {
            finishWith(false)
            return
        }
        if (usbManager.hasPermission(device)) {
            finishWith(true)
            return
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From Android 13 on, a receiver registered at runtime must declare whether it is
        // exported. Older releases have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(receiver, filter)
        }
        receiverRegistered = true
        // The request code comes from requestId, so different requests get different
        // PendingIntents. FLAG_MUTABLE is needed because the system adds EXTRA_PERMISSION_GRANTED
        // to this intent when it fires.
        val pi =
            PendingIntent.getBroadcast(
                this,
                requestId.hashCode(),
                Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        usbManager.requestPermission(device, pi)
        // No setContentView: the system USB dialog draws over us and the result arrives in receiver.
    }

    override fun onDestroy() {
        // Any failure while unregistering is ignored, so the request below is still completed.
        if (receiverRegistered) runCatching { unregisterReceiver(receiver) }
        // Resolve the request as denied in case the activity goes away before a result arrived.
        if (requestId.isNotBlank()) BridgeAccessoryPicks.completeUsbPermission(requestId, false)
        super.onDestroy()
    }

    private fun finishWith(granted: Boolean) {
        // After finish(), onDestroy reports false again for the same requestId.
        if (requestId.isNotBlank()) BridgeAccessoryPicks.completeUsbPermission(requestId, granted)
        finish()
    }

    companion object {
        const val ACTION_USB_PERMISSION = "app.deft.USB_PERMISSION"
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_DEVICE_NAME = "deviceName"
    }
}
