package app.deft.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** Deft's device-admin component. */
class DeftDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        /** The component Deft asks `DevicePolicyManager` about. */
        fun component(context: Context): ComponentName =
            ComponentName(context, DeftDeviceAdminReceiver::class.java)

        /** Whether Deft is currently the device's active admin. */
        fun isActive(context: Context): Boolean {
            // A missing DevicePolicyManager is treated as not active rather than an error.
            val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
            // This is true only once this exact receiver component has been activated as admin.
            return dpm.isAdminActive(component(context))
        }
    }
}
