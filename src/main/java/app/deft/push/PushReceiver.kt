package app.deft.push

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import app.deft.bridge.PushSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.unifiedpush.android.connector.MessagingReceiver

/**
 * UnifiedPush receiver. Instantiated by the user's chosen distributor to drive the endpoint
 * lifecycle and to deliver pushes.
 *
 * Endpoint changes, unregistrations and messages that need the webapp are handled in a coroutine
 * under goAsync, keeping the receiver alive until the handler has finished.
 */
class PushReceiver : MessagingReceiver() {

    override fun onNewEndpoint(context: Context, endpoint: String, instance: String) {
        // The new endpoint is persisted first; the returned value is the endpoint it replaced.
        val previous = PushRegistry.onEndpoint(context, instance, endpoint)
        // Only notify the webapp of a *changed* endpoint, not the first registration (that one
        // already went to the waiting registration request).
        if (previous != null && previous != endpoint) {
            async { PushDelivery.notifyApp(instance, "push.endpointChanged", PushSpec.endpointPayload(endpoint)) }
        }
    }

    override fun onRegistrationFailed(context: Context, instance: String) {
        PushRegistry.onFailed(context, instance)
    }

    override fun onUnregistered(context: Context, instance: String) {
        // Only notify the webapp if it still knew about an endpoint (i.e. this was not our own
        // explicit unregister, which already cleared it).
        if (PushRegistry.onUnregistered(context, instance)) {
            async { PushDelivery.notifyApp(instance, "push.unregistered", "{}") }
        }
    }

    override fun onMessage(context: Context, message: ByteArray, instance: String) {
        // The callback's own context is only good for the duration of the call, so the coroutine
        // gets the application context instead.
        val app = context.applicationContext   // the application context, for the delivery
        async { PushDelivery.deliver(app, instance, message) }
    }

    /**
     * goAsync() has to be called synchronously inside the callback, before it returns. finish()
     * sits in finally so the broadcast is always released, even when the handler throws. Only the
     * exception's class name is logged.
     */
    private fun async(block: suspend () -> Unit) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { block() } catch (e: Exception) { Log.w(TAG, "push handling failed: ${e.javaClass.simpleName}") }
            finally { pending.finish() }
        }
    }

    private companion object {
        const val TAG = "PushReceiver"
    }
}
