package app.deft.tiles

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.ui.host.WebViewHostActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Quick Settings tile bound to one slot of [TileSlots]. The web app holding the
 * slot controls its label, subtitle, state and click behaviour.
 */
abstract class DeftTileService(private val slot: Int) : TileService() {

    override fun onStartListening() {
        // qsTile can be null, so the refresh is skipped rather than failing.
        val tile = qsTile ?: return
        val state = TileSlots.state(this, slot)
        // An unclaimed slot still shows, greyed out with a placeholder label.
        if (state == null) {
            tile.label = "Deft tile $slot"
            tile.subtitle = "Not used"
            tile.state = Tile.STATE_UNAVAILABLE
        } else {
            tile.label = state.label
            tile.subtitle = state.subtitle
            tile.state = if (state.active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }

    override fun onClick() {
        // Clicks on an unclaimed slot are ignored.
        val state = TileSlots.state(this, slot) ?: return
        // Sends the state as it was before the click; active is never toggled here, only through
        // TileSlots.update.
        val payload = buildJsonObject { put("active", JsonPrimitive(state.active)) }.toString()
        val service = BridgeService.instanceOrNull()
        // A missing bridge counts as not live, so the app gets opened below.
        val live = service?.isLive(state.webAppId) == true

        // Deliver the click through the running bridge, or queue it in the
        // repository when there is none; open the app if requested or not live.
        CoroutineScope(Dispatchers.Default).launch {
            if (service != null) {
                service.emit(state.webAppId, "tile.clicked", payload)
            } else {
                DeftApp.instance.repository.enqueueEvent(state.webAppId, "tile.clicked", payload)
            }
        }

        if (state.opensApp || !live) {
            val intent = WebViewHostActivity.intent(this, state.webAppId)
            // From API 34 a PendingIntent is required; the slot as request code keeps each tile's
            // intent distinct, and UPDATE_CURRENT refreshes its extras for the current owner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    android.app.PendingIntent.getActivity(
                        this, slot, intent,
                        android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        }
    }
}
