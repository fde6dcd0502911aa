package app.deft.push

import android.content.Context
import android.util.Log
import app.deft.DeftApp
import app.deft.background.BackgroundTriggers
import app.deft.background.BackgroundWake
import app.deft.bridge.BridgeService
import app.deft.bridge.NotifySpec
import app.deft.bridge.OriginNotifications
import app.deft.bridge.PushSpec
import app.deft.catalog.Capability
import app.deft.catalog.isGranted

/**
 * Delivers one transport-delivered push.
 *
 * Routing follows [PushSpec]: a live page gets the `push.message` event;
 * otherwise the app's own background triggers may wake it through
 * [BridgeService.backgroundTrigger], or a `push.notify()` payload is posted as
 * an origin notification. The event is always emitted or queued, and an audit
 * record is written either way.
 */
object PushDelivery {
    private const val TAG = "PushDelivery"

    /** Audit outcome for a payload rejected as too large. */
    const val OUTCOME_TOO_LARGE = "too_large"

    suspend fun deliver(context: Context, webAppId: String, bytes: ByteArray) {
        val repo = DeftApp.instance.repository
        val app = repo.getApp(webAppId)
        if (app == null) {
            PushRegistry.unregister(context, webAppId) // stale ledger entry for an uninstalled app
            return
        }
        // Push no longer requested or not granted: drop the registration and
        // record the refusal.
        if (Capability.PUSH !in app.requiredCapabilities ||
            !repo.grantLevel(webAppId, Capability.PUSH).isGranted()) {
            PushRegistry.unregister(context, webAppId)
            audit(webAppId, "not_granted", bytes.size)
            return
        }
        // The size check comes after the grant check, so an oversized push still keeps a valid
        // registration.
        if (PushSpec.tooLarge(bytes)) {
            audit(webAppId, "too_large", bytes.size)
            return
        }
        // The service is read once, so the live check and the emit below use the same instance.
        val service = BridgeService.instanceOrNull()
        val live = service != null && service.isLive(webAppId)
        val wants = BackgroundTriggers.wants(BackgroundWake.candidate(repo, app), "push")
        val notification = PushSpec.notification(bytes)
        val route = PushSpec.route(live, wants, notification != null)
        val payload = PushSpec.payload(bytes)

        // Emission happens before routing, so the app gets the event on every route. TRIGGER and
        // NOTIFY only add a wake or a notification on top.
        if (service != null) service.emit(webAppId, "push.message", payload)
        else repo.enqueueEvent(webAppId, "push.message", payload)
        // The default outcome is the route name, e.g. TRIGGER is recorded as "trigger". It is
        // replaced only by the fallback below.
        var outcome = route.name.lowercase()

        when (route) {
            PushSpec.Route.TRIGGER -> {
                // If the background trigger is refused, fall back to posting
                // the notification.
                val trigger = BridgeService.backgroundTrigger(context, webAppId, "push", payload)
                // If the trigger is refused and there is no notification, nothing more happens and
                // the outcome stays "trigger".
                if (!trigger && notification != null) {
                    post(context, webAppId, app.name, notification)
                    outcome = "trigger_blocked_notify"
                }
            }
            PushSpec.Route.NOTIFY ->
                post(context, webAppId, app.name, notification!!)
            // Already emitted or queued above.
            PushSpec.Route.EVENT, PushSpec.Route.QUEUE -> Unit
        }
        audit(webAppId, outcome, bytes.size)
    }

    /**
     * Emits a host-side event to the app, or queues it when no bridge service
     * is running. Dropped silently when the app is gone or push is not granted.
     */
    suspend fun notifyApp(webAppId: String, event: String, payloadJson: String) {
        val repo = DeftApp.instance.repository
        if (repo.getApp(webAppId) == null) return
        if (!repo.grantLevel(webAppId, Capability.PUSH).isGranted()) return
        val service = BridgeService.instanceOrNull()
        if (service != null) service.emit(webAppId, event, payloadJson)
        else repo.enqueueEvent(webAppId, event, payloadJson)
    }

    /**
     * Posts a `push.notify` payload as an origin notification. A failure to
     * post is logged by exception class only, not thrown.
     */
    private fun post(context: Context, webAppId: String, appName: String, n: PushSpec.Notification) {
        // The id is "push-" plus the current epoch milliseconds, so pushes posted in the same
        // millisecond get the same id.
        val spec = NotifySpec.Post(
            "push-" + System.currentTimeMillis(),
            "default",
            n.title,
            n.body,
            null,
            emptyList(),
            null,
            null,
            false,
            false,
            null,
            null,
        )
        try {
            OriginNotifications.post(context, webAppId, appName, spec)
        } catch (e: Exception) {
            Log.w(TAG, "push notification not shown: ${e.javaClass.simpleName}")
        }
    }

    private suspend fun audit(webAppId: String, outcome: String, size: Int) {
        // Only the byte count is logged, e.g. {"bytes":512}. The payload contents never reach the
        // audit record.
        DeftApp.instance.repository.log(webAppId, "inbound", Capability.PUSH.id, "push.message", outcome,
            "{\"bytes\":$size}")
    }
}
