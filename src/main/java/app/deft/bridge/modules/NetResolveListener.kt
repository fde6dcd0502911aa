/*
 * Bridges one NsdManager resolve callback into a suspended caller, resuming with the resolved info
 * on success or with null on failure.
 */
package app.deft.bridge.modules

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resume-once adapter: only the first terminal callback wins. */
internal class NetResolveListener(
    private val cont: CancellableContinuation<NsdServiceInfo?>,
) : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        // The isActive check skips the resume if the coroutine was already cancelled or resumed,
        // since a second resume would throw.
        if (cont.isActive) cont.resume(null)
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        if (cont.isActive) cont.resume(serviceInfo)
    }
}
