/*
 * Turns NsdManager discovery callbacks for one web app into a one-shot start verdict and a stream
 * of events. The start callbacks complete the shared deferred that awaitStarted reads: an empty
 * string on success, or a message with the error code on failure. Found and lost services pass
 * through emitIfLive, with a payload built from the service name and the type given at
 * construction.
 */
package app.deft.bridge.modules

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CompletableDeferred

/** Forwards discovery callbacks as `net.found` / `net.lost` events. */
internal class NetDiscoveryListener(
    private val started: CompletableDeferred<String>,
    private val module: NetModule,
    private val webAppId: String,
    private val typeName: String,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(serviceType: String) {
        started.complete("")
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        // Drop the registry entry and release its lock when discovery could not start.
        module.discoveries.remove(webAppId)?.let { module.releaseLock(it.lock) }
        // The deferred completes only after the entry is removed and its lock released, so a
        // waiter never sees the failure while the entry still exists.
        started.complete("Discovery could not start (code $errorCode)")
    }

    /**
     * Stop outcomes are ignored; only start, found and lost affect the module.
     */
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

    override fun onDiscoveryStopped(serviceType: String) = Unit

    override fun onServiceFound(info: NsdServiceInfo) {
        module.emitIfLive(webAppId, "net.found", module.namePayload(info.serviceName, typeName))
    }

    override fun onServiceLost(info: NsdServiceInfo) {
        module.emitIfLive(webAppId, "net.lost", module.namePayload(info.serviceName, typeName))
    }
}
