/*
 * Connects a bound BridgeService to a DeftJsBridge. On connect, it stores the service in the
 * shared ref, gives it to the bridge and registers the bridge as a sink. On disconnect, it clears
 * the bridge's service and the ref. ServiceUnbindDisposable shares the same ref.
 */
package app.deft.ui.agent

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import kotlin.jvm.internal.Ref

/** ServiceConnection that publishes [BridgeService] into [DeftJsBridge]. */
internal class PreviewBridgeConnection(
    private val service: Ref.ObjectRef<BridgeService>,
    private val bridge: DeftJsBridge
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // The cast expects the in-process BridgeService.LocalBinder.
        service.element = (binder as BridgeService.LocalBinder).service()
        bridge.setService(service.element)
        service.element?.registerSink(bridge)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        bridge.setService(null)
        service.element = null
    }
}
