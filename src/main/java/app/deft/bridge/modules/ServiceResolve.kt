/*
 * Resolves one named service of a given type by suspending until NetResolveListener resumes the
 * continuation with the result, or with null.
 */
package app.deft.bridge.modules

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** One service resolution; null on failure. */
internal suspend fun resolveService(name: String, type: String, manager: NsdManager): NsdServiceInfo? =
    suspendCancellableCoroutine { cont ->
        val probe = NsdServiceInfo().apply {
            serviceName = name
            serviceType = type
        }
        // If the resolveService call itself throws, resuming with null here keeps the caller from
        // staying suspended.
        runCatching { manager.resolveService(probe, NetResolveListener(cont)) }
            .onFailure { if (cont.isActive) cont.resume(null) }
    }
