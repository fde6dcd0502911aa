package app.deft.bridge.modules

import android.app.NotificationManager
import android.content.Context
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.DndSpec
import app.deft.bridge.HostSurfaces
import app.deft.bridge.jsonArg
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * `dnd.*`: the phone's Do Not Disturb state. Reads the current interruption filter, opens the
 * Do Not Disturb access screen, and sets one of [DndSpec.FILTERS] once access is granted.
 */
class DndModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // Only an app that is on screen may use these calls.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        // getSystemService may return null, which is reported rather than thrown.
        val dnd = context.getSystemService(NotificationManager::class.java)
            ?: return BridgeOutcome.Err("unsupported", "Do Not Disturb is not available")

        return when (request.method) {
            "dnd.state" -> BridgeOutcome.Ok(
                buildJsonObject {
                    // accessGranted is read fresh on each call, since the user can change it in
                    // Settings at any time.
                    put("filter", JsonPrimitive(filterName(dnd.currentInterruptionFilter)))
                    put("accessGranted", JsonPrimitive(SystemAccess.DND_ACCESS.isGranted(context)))
                },
            )
            "dnd.requestAccess" -> requestAccess(request.webAppId)
            "dnd.set" -> setFilter(dnd, request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    private fun setFilter(dnd: NotificationManager, request: BridgeRequest): BridgeOutcome {
        val filter = jsonArg(request.args, "filter")
        // Arguments are validated before access is checked, so a bad filter reports invalid_args
        // even without access.
        if (filter == null || filter !in DndSpec.FILTERS) {
            return BridgeOutcome.Err("invalid_args", "filter must be all, priority, alarms or none")
        }
        // Without access no filter can be written.
        if (!SystemAccess.DND_ACCESS.isGranted(context)) {
            return BridgeOutcome.Err("os_permission_missing", "Do Not Disturb access")
        }
        return try {
            // filterOf maps any name other than priority, none or alarms to ALL.
            dnd.setInterruptionFilter(filterOf(filter))
            // Read it back rather than echo the requested filter.
            BridgeOutcome.Ok(
                buildJsonObject { put("filter", JsonPrimitive(filterName(dnd.currentInterruptionFilter))) },
            )
        } catch (e: SecurityException) {
            // Access can be lost between the check and the write.
            BridgeOutcome.Err("os_permission_missing", "Do Not Disturb access")
        }
    }

    private suspend fun requestAccess(webAppId: String): BridgeOutcome {
        // A false return means no settings screen could be opened, so there is nothing to wait
        // for.
        if (!SpecialAccessFlow.start(context, SystemAccess.DND_ACCESS)) {
            return BridgeOutcome.Err("unsupported", "This phone has no Do Not Disturb settings screen")
        }
        // Wait for the user to come back from Settings, then re-read the grant.
        HostSurfaces.awaitReturn(webAppId)
        // A decline in Settings still returns Ok, with accessGranted false.
        return BridgeOutcome.Ok(
            buildJsonObject { put("accessGranted", JsonPrimitive(SystemAccess.DND_ACCESS.isGranted(context))) },
        )
    }

    private fun filterOf(filter: String): Int = when (filter) {
        "priority" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
        "none" -> NotificationManager.INTERRUPTION_FILTER_NONE
        "alarms" -> NotificationManager.INTERRUPTION_FILTER_ALARMS
        else -> NotificationManager.INTERRUPTION_FILTER_ALL
    }

    /**
     * These names are the ones filterOf accepts, so the read-back matches the strings that dnd.set
     * takes.
     */
    private fun filterName(filter: Int): String = when (filter) {
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
        NotificationManager.INTERRUPTION_FILTER_NONE -> "none"
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
        else -> "all" // ALL, or any filter without a name here.
    }
}
