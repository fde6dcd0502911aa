/*
 * Compose effect cleanup for the bridge service binding. It unregisters the bridge sink through
 * the shared ref, which is skipped while the ref is null, then clears the bridge's service and
 * unbinds the connection.
 */
package app.deft.ui.agent

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import app.deft.bridge.BridgeService
import app.deft.bridge.DeftJsBridge
import kotlin.jvm.internal.Ref

internal class ServiceUnbindDisposable(
    private val service: Ref.ObjectRef<BridgeService>,
    private val bridge: DeftJsBridge,
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val connection: PreviewBridgeConnection
) : DisposableEffectResult {
    override fun dispose() {
        service.element?.unregisterSink(bridge)
        bridge.setService(null)
    
        // unbindService throws IllegalArgumentException for a connection that is not bound, and
        // runCatching absorbs that so disposal completes.
        runCatching {
            context.unbindService(connection)
        }
    }
}
