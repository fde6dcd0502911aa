/*
 * Keeps the app's role-bound manifest components switched on or off to match which exclusive
 * groups the repository reports a holder for. sync collects the exclusive groups of all
 * RoleComponent entries, asks the repository which have a holder, and hands that set to RoleSpec
 * for the components to enable. It then clears payment AIDs, updates component states and revokes
 * device admin when their groups are unheld. syncSoon runs sync in the background, and a mutex
 * keeps overlapping syncs from interleaving.
 */
package app.deft.roles

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import app.deft.DeftApp
import app.deft.admin.DeftDeviceAdminReceiver
import app.deft.catalog.Capability
import app.deft.data.AppRepository
import app.deft.nfc.DeftPaymentApduService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Enables exactly the modules whose exclusive group is currently held and disables the rest.
 * [excludeSelf] keeps Deft's own components out of a chooser.
 */
object RoleComponents {

    private const val TAG = "RoleComponents"

    /**
     * The whole body holds the mutex, so a second call waits and then sees the states the first
     * one wrote.
     */
    suspend fun sync(context: Context, repository: AppRepository) = lock.withLock {
        val groups = RoleComponent.entries.mapNotNull { it.cap.exclusiveGroup }.distinct()
        // A group counts as held when specialHolder returns non-null, so groups [A, B] with a
        // holder only for B give {B}.
        val held = groups
            .mapNotNull { group -> repository.specialHolder(group)?.let { group } }
            .toSet()
        val enabled = RoleSpec.enabledComponents(held)

        // AIDs are cleared whenever the payment group is unheld, regardless of the component loop
        // below.
        if (Capability.NFC_HCE_PAYMENT.exclusiveGroup !in held) {
            DeftPaymentApduService.clearAids(context)
        }

        val pm = context.packageManager
        for (component in RoleComponent.entries) {
            val cn = ComponentName(context.packageName, component.className)
            val target = if (component in enabled)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // A component whose state cannot be read is skipped, not forced.
            val current = runCatching { pm.getComponentEnabledSetting(cn) }.getOrNull() ?: continue
            // Components are treated as disabled unless explicitly enabled.
            val effective = if (current == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED else current
            // Writing only on a mismatch avoids needless calls, and DONT_KILL_APP keeps the
            // process running through each change.
            if (effective == target) continue
            runCatching {
                pm.setComponentEnabledSetting(cn, target, PackageManager.DONT_KILL_APP)
            }.onFailure { Log.w(TAG, "${component.name} not updated", it) }
        }
        val adminGroup = Capability.DEVICE_ADMIN.exclusiveGroup!!
        val deviceAdminHeld = repository.specialHolder(adminGroup) != null
        // Admin is revoked only while the receiver is still active, and a failure is logged rather
        // than rethrown.
        if (!deviceAdminHeld && DeftDeviceAdminReceiver.isActive(context)) {
            runCatching {
                val dpm = context.getSystemService(DevicePolicyManager::class.java)
                dpm?.removeActiveAdmin(DeftDeviceAdminReceiver.component(context))
            }.onFailure { Log.w(TAG, "device admin not removed", it) }
        }
    }

    /**
     * Excludes Deft's own components from the given chooser intent.
     */
    fun excludeSelf(context: Context, chooser: Intent): Intent {
        // Every RoleComponent is excluded, whether currently enabled or not.
        val selves = RoleComponent.entries.map { ComponentName(context.packageName, it.className) }
        return chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, selves.toTypedArray())
    }

    /** True when [intent] currently resolves to Deft itself. */
    fun resolvesToSelf(context: Context, intent: Intent): Boolean = runCatching {
        // Both a null resolution and a thrown exception yield false.
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == context.packageName
    }.getOrDefault(false)

    fun syncSoon(context: Context) {
        val app = context.applicationContext
        // The application context is used so no Activity is retained, and with SupervisorJob a
        // failed sync leaves the scope usable.
        scope.launch {
            runCatching {
                sync(app, DeftApp.instance.repository)
            }.onFailure { Log.w(TAG, "sync failed", it) }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lock = Mutex()
}
