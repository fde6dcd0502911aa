package app.deft.ui.handlers

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import app.deft.data.AppRepository
import app.deft.data.InstalledWebApp
import app.deft.registry.DeftHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Mirrors the live handlers of the installed apps onto the activity-aliases. An alias is
 *  enabled only while something actually handles that type/scheme. */
object HandlerAliases {
    private const val TAG = "HandlerAliases"
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later syncSoon calls still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises syncs so overlapping calls cannot interleave their reads and writes of component
     * states.
     */
    private val lock = Mutex()

    /** The app's declared handles, without MIME types unless share-receive is granted;
     *  null when nothing is left to handle. */
    suspend fun effectiveHandles(
        repository: AppRepository,
        app: InstalledWebApp,
    ): DeftHandles? {
        val handles = repository.handlesFor(app) ?: return null
        val shareGranted =
            Capability.SHARE_RECEIVE in app.requiredCapabilities &&
                repository.grantLevel(app.id, Capability.SHARE_RECEIVE).isGranted()
        // Schemes are kept regardless; MIME types stay only when share-receive is both required
        // and granted.
        val effective = if (shareGranted) handles else handles.copy(mimeTypes = emptyList())
        return effective.takeUnless { it.mimeTypes.isEmpty() && it.schemes.isEmpty() }
    }

    /** Flip the alias components to match what the installed apps now handle. Safe to call often. */
    suspend fun sync(context: Context, repository: AppRepository) =
        lock.withLock {
            val all = repository.allApps().mapNotNull { effectiveHandles(repository, it) }
            val enabled = HandlerMatch.enabledAliases(all)
            val pm = context.packageManager
            for (alias in HandlerAlias.entries) {
                val component = ComponentName(context.packageName, alias.className)
                val target =
                    if (alias in enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                // If the state cannot be read, this alias is left untouched and the loop moves on.
                val current =
                    runCatching { pm.getComponentEnabledSetting(component) }.getOrNull()
                        ?: continue
                // Aliases default to disabled in the manifest.
                val state =
                    current.takeIf { it != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT }
                        ?: PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                // Writing only on a real change keeps repeated calls cheap.
                if (state == target) continue
                runCatching {
                        // DONT_KILL_APP keeps this process alive while its own components change.
                        pm.setComponentEnabledSetting(component, target, PackageManager.DONT_KILL_APP)
                    }
                    .onFailure { Log.w(TAG, "alias ${alias.key} not updated", it) }
            }
        }

    /** Fire-and-forget sync on an app-scoped IO coroutine. */
    fun syncSoon(context: Context) {
        // Holding only the application context lets the coroutine outlive any calling activity.
        val app = context.applicationContext
        scope.launch { runCatching { sync(app, DeftApp.instance.repository) }.onFailure { Log.w(TAG, "sync failed", it) } }
    }
}
