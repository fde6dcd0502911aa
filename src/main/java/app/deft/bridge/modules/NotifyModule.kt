/*
 * Handles the notify.* bridge methods for one web app by dispatching on request.method to
 * OriginNotifications, which is always given the request's webAppId. invoke first looks up the
 * app's display name and passes it on when posting or creating a channel. Posting and updating
 * share post, which checks the spec, the origin of any url and POST_NOTIFICATIONS before handing
 * the spec over. Rejected input comes back as a BridgeOutcome.Err carrying an error code and a
 * message.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.NotifySpec
import app.deft.bridge.OriginNotifications
import app.deft.bridge.OsPermissions
import app.deft.bridge.jsonArg
import app.deft.data.originOf
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * `notify.*` — OS notifications and notification channels for this web app.
 */
class NotifyModule(private val context: Context) : BridgeModule {
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // If the repository has no app for this webAppId, the label "Web app" is used instead.
        val name = DeftApp.instance.repository.getApp(request.webAppId)?.name ?: "Web app"
        return when (request.method) {
            "notify.post", "notify.update" -> post(request, name)
            "notify.list" -> BridgeOutcome.Ok(
                buildJsonArray {
                    // Returns the ids of the notifications currently shown for this web app.
                    OriginNotifications.active(context, request.webAppId).forEach { add(JsonPrimitive(it)) }
                }
            )
            "notify.cancel" -> {
                // A missing id is rejected before OriginNotifications is called.
                val id = jsonArg(request.args, "id")
                    ?: return BridgeOutcome.Err("invalid_args", "id required")
                OriginNotifications.cancel(context, request.webAppId, id)
                BridgeOutcome.Ok()
            }
            "notify.createChannel" -> NotifySpec.channel(request.args).fold(
                onSuccess = { channel ->
                    val existing = OriginNotifications.channels(context, request.webAppId)
                    if (existing.none { it.first == channel.id } && existing.size >= 10) {
                        // This branch runs only for a new id when ten or more channels already
                        // exist. Re-creating an id that is already there is still allowed at the
                        // cap. For example, with 10 channels including "a", creating "a" again
                        // reaches createChannel.
                        BridgeOutcome.Err("invalid_args", "at most 10 channels")
                    } else {
                        OriginNotifications.createChannel(context, request.webAppId, name, channel)
                        BridgeOutcome.Ok()
                    }
                },
                onFailure = { BridgeOutcome.Err("invalid_args", it.message ?: "bad channel") },
            )
            "notify.listChannels" -> BridgeOutcome.Ok(
                buildJsonArray {
                    // Each entry is an id and name pair, sent back as {id, name}.
                    OriginNotifications.channels(context, request.webAppId).forEach { (id, channelName) ->
                        add(buildJsonObject {
                            put("id", JsonPrimitive(id))
                            put("name", JsonPrimitive(channelName))
                        })
                    }
                }
            )
            "notify.deleteChannel" -> {
                val id = jsonArg(request.args, "id")
                    ?: return BridgeOutcome.Err("invalid_args", "id required")
                OriginNotifications.deleteChannel(context, request.webAppId, id)
                BridgeOutcome.Ok()
            }
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    private suspend fun post(request: BridgeRequest, appName: String): BridgeOutcome {
        // The generator gives NotifySpec a random UUID string. The caller gets spec.id back on
        // success.
        val spec = NotifySpec.post(request.args) { UUID.randomUUID().toString() }.getOrElse {
            return BridgeOutcome.Err("invalid_args", it.message ?: "bad notification")
        }
        // notify.update follows the same path as notify.post. The only extra rule is that an id
        // must be given explicitly in args.
        if (request.method == "notify.update" && jsonArg(request.args, "id") == null) {
            return BridgeOutcome.Err("invalid_args", "notify.update needs the id of a posted notification")
        }
        // The url is compared by origin only, so a url on any other origin is rejected.
        if (spec.url != null && originOf(spec.url) != request.origin) {
            return BridgeOutcome.Err("invalid_args", "url must be same origin")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // ensure returns an outcome, which is returned at once, or null, which lets posting
            // continue.
            OsPermissions.ensure(
                context, request.webAppId, request.background,
                listOf(Manifest.permission.POST_NOTIFICATIONS), "POST_NOTIFICATIONS not granted",
            )?.let { return it }
        }
        // The grant is checked again on every API level, including after ensure.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return BridgeOutcome.Err("os_permission_missing", "POST_NOTIFICATIONS not granted")
        }
        // Any exception thrown while posting becomes an invalid_args error. The returned id lets
        // the caller update or cancel the notification later.
        return runCatching { OriginNotifications.post(context, request.webAppId, appName, spec) }.fold(
            onSuccess = { BridgeOutcome.Ok(buildJsonObject { put("id", JsonPrimitive(spec.id)) }) },
            onFailure = { BridgeOutcome.Err("invalid_args", it.message ?: "could not post") },
        )
    }
}
