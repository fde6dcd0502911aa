/*
 * Handles the fgs.start, fgs.update and fgs.stop bridge calls by turning each request's arguments
 * into calls on AppForegroundService, keyed by the request's webAppId. A start must pass a chain
 * of checks in order: a known type, a non-empty title, an on-screen surface outside the Preview,
 * the app's granted capabilities, the type's OS permissions, notification permission on API 33 and
 * up, notifications being shown, and a known app. Only then is a Session built and handed to the
 * service. Update and stop skip these checks, and every refusal comes back as a BridgeOutcome.Err
 * with a code and a message.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.deft.DeftApp
import app.deft.background.AppForegroundService
import app.deft.background.FgsType
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.OsPermissions
import app.deft.bridge.jsonArg
import kotlinx.serialization.json.Json

/**
 * `fgs.*` keeps a started app alive in the background. The OS permissions each type needs are
 * asked for on demand.
 *
 * Updating when no session is running is an error rather than an implicit start.
 */
internal class ForegroundModule(private val context: Context) : BridgeModule {

    /**
     * Dispatches on the method name; any other method sent to this module gets an unsupported
     * error that names it.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "fgs.start" -> start(request)
        "fgs.update" -> {
            // Titles are trimmed and then cut to 80 characters, and a title left empty becomes
            // null, so "   " is passed as null. Text is cut to 200 characters, but an empty text
            // stays an empty string.
            val title = request.args.jsonArg("title")?.trim()?.take(80)?.takeIf { it.isNotEmpty() }
            val text = request.args.jsonArg("text")?.trim()?.take(200)
            // The service returns false when it cannot update, and that is reported as
            // invalid_args pointing to fgs.start.
            if (AppForegroundService.update(context, request.webAppId, title, text)) {
                BridgeOutcome.Ok()
            } else {
                BridgeOutcome.Err("invalid_args", "call fgs.start first")
            }
        }
        "fgs.stop" -> {
            // Stop answers Ok whatever the service had running; the third argument is passed as
            // null.
            AppForegroundService.stop(context, request.webAppId, null)
            BridgeOutcome.Ok()
        }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /**
     * Each check returns its own error early, so the caller only sees the first check that fails.
     */
    private suspend fun start(request: BridgeRequest): BridgeOutcome {
        // A missing or unknown type id gets an error that lists every FgsType id.
        val type = FgsType.fromId(request.args.jsonArg("type"))
            ?: return BridgeOutcome.Err(
                "invalid_args",
                "type must be one of ${FgsType.entries.joinToString { it.id }}",
            )
        val title = request.args.jsonArg("title")?.trim()?.take(80)
        // The title is trimmed and capped at 80 characters before this check, so a title of only
        // spaces is rejected as missing.
        if (title.isNullOrEmpty()) {
            return BridgeOutcome.Err("invalid_args", "title required")
        }
        // Unlike fgs.update, an empty text here becomes null.
        val text = request.args.jsonArg("text")?.trim()?.take(200)?.takeIf { it.isNotEmpty() }

        // Only an app that is on screen, outside the Preview, may start a service.
        val surface = HostSurfaces.forRequest(request)
        // A background request, or one with no host surface, is refused before the Preview check,
        // because surface must be non-null to read isPreview.
        if (request.background || surface == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        if (surface.isPreview) {
            return BridgeOutcome.Err(
                "unsupported",
                "Not available in the agent's Preview: open the app to use this",
            )
        }

        val repo = DeftApp.instance.repository
        val granted = repo.grantedCapabilities(request.webAppId).toSet()
        // allowedWith tests the type against the app's granted capability set; the error lists the
        // type's anyOf ids joined by "or".
        if (!type.allowedWith(granted)) {
            return BridgeOutcome.Err(
                "not_granted",
                "type ${type.id} also needs ${type.anyOf.joinToString(" or ") { it.id }}",
            )
        }
        // The OS prompt is only raised when none of the type's permissions is held; holding any
        // one of them skips it. ensure returns an outcome to hand back when it cannot go on, and
        // null to carry on.
        if (type.osPermissions.isNotEmpty() && type.osPermissions.none(::granted)) {
            OsPermissions.ensure(
                context,
                request.webAppId,
                request.background,
                listOf(permissionToAsk(type)),
                "Android has not given Deft this permission",
            )?.let { return it }
        }
        // On 13+ the service notification needs POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= 33) {
            OsPermissions.ensure(
                context,
                request.webAppId,
                request.background,
                listOf(Manifest.permission.POST_NOTIFICATIONS),
                "Turn on notifications for Deft first",
            )?.let { return it }
        }
        // Notifications can be turned off even when the permission is granted, so this is checked
        // separately and reported as os_permission_missing.
        if (!AppForegroundService.notificationsShown(context)) {
            return BridgeOutcome.Err("os_permission_missing", "Turn on notifications for Deft first")
        }

        val app = repo.getApp(request.webAppId)
            ?: return BridgeOutcome.Err("unsupported", "Unknown app")
        val session = AppForegroundService.Session(
            webAppId = request.webAppId,
            appName = app.name,
            type = type,
            title = title,
            text = text,
        )
        // start returns null on success, or an error message that becomes an unsupported error.
        val error = AppForegroundService.start(context, session)
        return if (error == null) {
            // On success the chosen type id is echoed back as {"type":"<id>"}.
            BridgeOutcome.Ok(Json.parseToJsonElement("""{"type":"${type.id}"}"""))
        } else {
            BridgeOutcome.Err("unsupported", error)
        }
    }

    /** The OS permission to ask for: coarse location for the location type, else the type's first one. */
    private fun permissionToAsk(type: FgsType): String = if (type == FgsType.LOCATION) {
        "android.permission.ACCESS_COARSE_LOCATION"
    } else {
        // first() is only reached after the caller's isNotEmpty check on osPermissions.
        type.osPermissions.first()
    }

    /**
     * Used as the predicate for none(), checking each permission against this module's context.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
