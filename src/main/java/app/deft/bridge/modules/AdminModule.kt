/*
 * Serves admin.status and admin.lockNow. invoke first checks that the calling app still holds the
 * device.admin exclusive group, then reads whether the admin receiver is active and dispatches.
 * lockNow adds a cooldown kept in lastLock, which is shared by every request this module instance
 * handles.
 */
package app.deft.bridge.modules

import android.app.admin.DevicePolicyManager
import android.content.Context
import app.deft.DeftApp
import app.deft.admin.DeftDeviceAdminReceiver
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.catalog.Capability
import app.deft.roles.RoleSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `admin.*` — the lock button. Brokered only while `device.admin` is granted. */
class AdminModule(private val context: Context) : BridgeModule {

    // Guarded by the class monitor: the check and the set must be one step, or
    // two simultaneous lockNows could both pass the check.
    @Volatile
    private var lastLock: Long? = null

    /**
     * The holder check comes before the method dispatch, so once another app holds the group even
     * admin.status answers not_granted. The !! throws if DEVICE_ADMIN has no exclusive group.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome =
        withContext(Dispatchers.IO) {
            // Checks that `device.admin` is still held by this app.
            val group = Capability.DEVICE_ADMIN.exclusiveGroup!!
            val repo = DeftApp.instance.repository
            if (repo.specialHolder(group) != request.webAppId)
                return@withContext BridgeOutcome.Err("not_granted", "device.admin is revoked")

            val active = DeftDeviceAdminReceiver.isActive(context)
            when (request.method) {
                "admin.status" -> BridgeOutcome.Ok(buildJsonObject { put("active", active) })

                "admin.lockNow" -> lockNow(active)

                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }

    /**
     * The order matters. First the active check, then the cooldown under the monitor, then the
     * DevicePolicyManager call. The cooldown check and the write to lastLock happen in one
     * synchronized block, so two concurrent calls cannot both pass.
     */
    private fun lockNow(active: Boolean): BridgeOutcome {
        if (!active)
            return BridgeOutcome.Err(
                "os_permission_missing",
                "Device admin app",
            )
        val now = System.currentTimeMillis()
        synchronized(this) {
            // RoleSpec.lockAllowed gets lastLock, which is null before the first lock, together
            // with the current time; a refusal leaves lastLock unchanged.
            if (!RoleSpec.lockAllowed(lastLock, now))
                return BridgeOutcome.Err("in_use", "The phone was locked less than 30 seconds ago")
            lastLock = now
        }
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
            ?: return BridgeOutcome.Err("unsupported", "Device admin is not available on this phone")
        // A SecurityException from lockNow is reported with the same code and message as an
        // inactive admin receiver.
        return try {
            dpm.lockNow()
            BridgeOutcome.Ok(buildJsonObject { put("locked", true) })
        } catch (_: SecurityException) {
            BridgeOutcome.Err("os_permission_missing", "Device admin app")
        }
    }
}
