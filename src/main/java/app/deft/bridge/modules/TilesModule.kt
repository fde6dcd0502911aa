package app.deft.bridge.modules

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.TileService
import app.deft.R
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.jsonArg
import app.deft.tiles.TileSlots
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.function.Consumer
import kotlin.coroutines.resume

/**
 * Quick Settings tiles. Asking to add a tile is a system prompt, never a guarantee, and a
 * denial is not an error. Apps share three tile slots.
 */
class TilesModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome =
        when (request.method) {
            "tiles.update" -> update(request)
            "tiles.request" -> request(request)
            "tiles.release" -> {
                // Look the slot up before releasing, since release drops the app's mapping and
                // slotOf would then return null. An app that holds no slot still gets Ok.
                val slot = TileSlots.slotOf(context, request.webAppId)
                if (slot != null) refresh(slot)
                TileSlots.release(context, request.webAppId)
                BridgeOutcome.Ok()
            }
            else -> BridgeOutcome.Err("unsupported", request.method)
        }

    private fun component(slot: Int) = ComponentName(context, TileSlots.serviceClass(slot))

    /** Asks the system to bind the slot's tile so it picks up the current state. */
    private fun refresh(slot: Int) = TileService.requestListeningState(context, component(slot))

    private suspend fun request(request: BridgeRequest): BridgeOutcome {
        // The label is cut to 30 characters; a missing label fails before any slot is claimed.
        val label = jsonArg(request.args, "label")?.take(30)
            ?: return BridgeOutcome.Err("invalid_args", "label required")
        // A null claim means every slot belongs to another app.
        val slot = TileSlots.claim(context, request.webAppId, label)
            ?: return BridgeOutcome.Err("in_use", "all 3 tile slots are taken")
        refresh(slot)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return BridgeOutcome.Ok(buildJsonObject {
                put("slot", slot)
                put("added", false)   // no add prompt before API 33; the user adds the tile by hand
            })
        }
        // With no StatusBarManager this resumes with -1, which matches neither success code, so
        // the app gets added = false, not an error.
        val result = suspendCancellableCoroutine<Int> { cont ->
            val sbm = context.getSystemService(StatusBarManager::class.java)
            if (sbm == null) {
                cont.resume(-1)
                return@suspendCancellableCoroutine
            }
            sbm.requestAddTileService(
                component(slot), label,
                Icon.createWithResource(context, R.drawable.ic_notification),
                context.mainExecutor,
                Consumer { code -> if (cont.isActive) cont.resume(code) },
            )
        }
        // Added now or already there both count as added; anything else is reported, not an error.
        val sent = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
            result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
        return BridgeOutcome.Ok(buildJsonObject {
            put("slot", slot)
            put("added", sent)
        })
    }

    private fun update(request: BridgeRequest): BridgeOutcome {
        val slot = TileSlots.slotOf(context, request.webAppId)
            ?: return BridgeOutcome.Err("invalid_args", "call tiles.request first")
        TileSlots.update(
            context, slot,
            jsonArg(request.args, "label"),
            jsonArg(request.args, "subtitle"),
            jsonArg(request.args, "active")?.let { it == "true" },
            jsonArg(request.args, "open")?.let { it == "true" },
        )
        refresh(slot)
        return BridgeOutcome.Ok()
    }
}
