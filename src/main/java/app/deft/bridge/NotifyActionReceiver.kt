package app.deft.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import app.deft.DeftApp
import app.deft.background.BackgroundWake
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Routes a notification action tap back to the web app that posted it, as a
 * `notify.action` event: emitted through the running bridge service, or
 * queued in the repository when there is none, followed by a best-effort
 * background wake. Every action except `dismiss` also cancels the
 * notification.
 */
class NotifyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A foreign action or any missing extra drops the tap silently.
        if (intent.action != ACTION) return
        val appId = intent.getStringExtra(EXTRA_APP) ?: return
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_REPLY)?.toString()

        // This runs synchronously before the async work, so the notification goes away even if
        // delivery later fails.
        if (action != "dismiss") OriginNotifications.cancel(context, appId, id)

        val payload = payload(id, action, reply)
        // goAsync keeps the broadcast alive past onReceive. finish sits in finally so it is always
        // called, even when emit or enqueue throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val service = BridgeService.instanceOrNull()
                // With no running service, the event is stored so it is not lost.
                if (service != null) service.emit(appId, EVENT, payload)
                else DeftApp.instance.repository.enqueueEvent(appId, EVENT, payload)
                // Wake failures are swallowed, so they never undo the emit or enqueue above.
                runCatching { BackgroundWake.wake(context.applicationContext, EVENT, payload, appId) }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val EVENT = "notify.action"
        const val ACTION = "app.deft.NOTIFY_ACTION"
        const val KEY_REPLY = "deft.reply"
        const val EXTRA_APP = "webAppId"
        const val EXTRA_ID = "notifyId"
        const val EXTRA_ACTION = "notifyAction"

        /** JSON payload of a `notify.action` event; `reply` only when present. */
        fun payload(id: String, action: String, reply: String?): String =
            buildJsonObject {
                put("id", JsonPrimitive(id))
                put("action", JsonPrimitive(action))
                // With no reply, the key is left out rather than sent as null.
                if (reply != null) put("reply", JsonPrimitive(reply))
            }.toString()
    }
}
