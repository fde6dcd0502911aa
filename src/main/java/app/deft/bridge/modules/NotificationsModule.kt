/*
 * Serves the notifications bridge calls by passing each request through three checks and then
 * dispatching on the method name to the bound listener. The checks run in order: the stored
 * special holder must equal the caller's web app id, the OS must grant notification access, and a
 * listener instance must exist, or else a rebind is requested. Key and reply arguments are parsed
 * through the spec, and listener results turn into bridge outcomes in one place.
 */
package app.deft.bridge.modules

import android.content.Context

import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.NotificationsSpec
import app.deft.notifications.DeftNotificationListener
import app.deft.special.SystemAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

/**
 * The bridge `notifications` module: every call re-checks that the
 * web app still holds `notif-listener`, that the OS granted
 * notification access and that the listener has actually bound.
 */
class NotificationsModule(private val context: Context) : BridgeModule {
    /**
     * All the work, the checks included, runs on the IO dispatcher.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = withContext(Dispatchers.IO) {
        // Re-verify on every call so a revocation takes effect at once.
        if (DeftApp.instance.repository.specialHolder("notif-listener") != request.webAppId) {
            return@withContext BridgeOutcome.Err("not_granted", "notifications.listen is revoked")
        }
        if (!SystemAccess.NOTIFICATION_LISTENER.isGranted(context)) {
            return@withContext BridgeOutcome.Err(
                "os_permission_missing", "Notification access",
            )
        }
        val listener = DeftNotificationListener.instance
            ?: run {
                // With no listener this call starts a rebind and fails, so a retry after binding
                // gets past this check.
                DeftNotificationListener.rebind(context)
                return@withContext BridgeOutcome.Err(
                    "unsupported", "Notification access is starting; try again in a moment",
                )
            }

        // Unknown methods fall to the else branch, which returns unsupported with the method name
        // as its message.
        when (request.method) {
            "notifications.open" -> {
                // Opening needs the app on a visible host surface, and this is checked before the
                // key is parsed.
                if (HostSurfaces.forRequest(request) == null) {
                    return@withContext BridgeOutcome.Err(
                        "unsupported", "The app is not on screen (open it, or show it in the agent's Preview)",
                    )
                }
                withKey(request) { listener.open(it).outcome() }
            }
            "notifications.reply" -> when (val reply = NotificationsSpec.parseReply(request.args)) {
                is NotificationsSpec.Parsed.Bad -> BridgeOutcome.Err("invalid_args", reply.message)
                is NotificationsSpec.Parsed.Ok -> {
                    val value = reply.value
                    // actionIndex picks the notification's action; the listener reports whether
                    // that action exists and whether it takes text.
                    listener.reply(value.key, value.actionIndex, value.text).outcome()
                }
            }
            "notifications.dismiss" -> withKey(request) { key ->
                if (listener.dismiss(key)) BridgeOutcome.Ok() else noSuch()
            }
            // The shaped rows, with their count alongside.
            "notifications.active" -> listener.activeShaped().let { rows ->
                BridgeOutcome.Ok(JsonArray(rows), """{"count":${rows.size}}""")
            }
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * Parses the key argument and runs block only when parsing succeeds, turning a parse failure
     * into invalid_args.
     */
    private inline fun withKey(request: BridgeRequest, block: (String) -> BridgeOutcome): BridgeOutcome =
        when (val key = NotificationsSpec.parseKey(request.args)) {
            is NotificationsSpec.Parsed.Bad -> BridgeOutcome.Err("invalid_args", key.message)
            is NotificationsSpec.Parsed.Ok -> block(key.value)
        }

    private fun noSuch(): BridgeOutcome.Err = BridgeOutcome.Err("invalid_args", "no such notification")

    /**
     * Maps each listener result to an outcome; apart from OK, only GONE gives unsupported rather
     * than invalid_args.
     */
    private fun DeftNotificationListener.ActResult.outcome(): BridgeOutcome = when (this) {
        DeftNotificationListener.ActResult.OK -> BridgeOutcome.Ok()
        DeftNotificationListener.ActResult.NO_SUCH -> noSuch()
        DeftNotificationListener.ActResult.NO_ACTION ->
            BridgeOutcome.Err("invalid_args", "no such action")
        DeftNotificationListener.ActResult.NOT_REPLY ->
            BridgeOutcome.Err("invalid_args", "that action takes no reply")
        DeftNotificationListener.ActResult.GONE ->
            BridgeOutcome.Err("unsupported", "The other app no longer accepts this")
    }
}
