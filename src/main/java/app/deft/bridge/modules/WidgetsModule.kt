/*
 * Handles the widget bridge calls for one web app, with every call working on the shared
 * WidgetStore for this context and keying cards by request.webAppId. Listing returns each stored
 * card as an object with only its id and title. Updating checks the arguments in order (id, title,
 * then url) and returns the first failure as invalid_args. It then builds a timestamped
 * WidgetStore.Card and upserts it, and removing passes the raw id on to the store.
 */
package app.deft.bridge.modules

import android.content.Context

import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.jsonArg
import app.deft.data.originOf
import app.deft.widgets.WidgetStore

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Home-screen widget cards for a web app: `widgets.list`, `widgets.update`
 * and `widgets.remove`.
 */
class WidgetsModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        val store = WidgetStore.get(context)
        when (request.method) {
            "widgets.list" -> {
                val ids = JsonArray(
                    store.forApp(request.webAppId).map { JsonObject(mapOf("id" to JsonPrimitive(it.id), "title" to JsonPrimitive(it.title))) },
                )
                return BridgeOutcome.Ok(ids)
            }
            "widgets.update" -> {
                // A null id falls back to "main", so calls that send no id all target the card
                // with id "main".
                val id = jsonArg(request.args, "id") ?: "main"
                if (!WidgetStore.ID.matches(id)) return BridgeOutcome.Err("invalid_args", "id must be 1-32 chars [a-z0-9_-]")
                // The title is cut to 40 characters before the null check, so an over-long title
                // is shortened rather than rejected; only a null title fails.
                val title = jsonArg(request.args, "title")?.take(40)
                    ?: return BridgeOutcome.Err("invalid_args", "title required")
                val url = jsonArg(request.args, "url")
                // The url is optional, but when given, its origin must equal the caller's origin,
                // so a card cannot link to another host.
                if (url != null && originOf(url) != request.origin) {
                    return BridgeOutcome.Err("invalid_args", "url must be same origin")
                }
                val appName = DeftApp.instance.repository.getApp(request.webAppId)?.name ?: "Web app"
                // The text is cut to 120 characters and becomes empty when absent, while value is
                // cut to 16 characters and stays null when absent.
                val card = WidgetStore.Card(
                    webAppId = request.webAppId, id = id, appName = appName,
                    title = title, text = jsonArg(request.args, "text")?.take(120) ?: "",
                    value = jsonArg(request.args, "value")?.take(16), url = url,
                    updatedAt = System.currentTimeMillis(),
                )
                // A false result from upsert is reported as invalid_args with the per-app limit
                // message.
                return if (store.upsert(card)) BridgeOutcome.Ok()
                else BridgeOutcome.Err("invalid_args", "at most 3 widgets per app")
            }
            "widgets.remove" -> {
                store.remove(request.webAppId, jsonArg(request.args, "id"))
                return BridgeOutcome.Ok()
            }
        }
        // Method names are matched exactly, so any other spelling falls through to unsupported,
        // with the name as the detail.
        return BridgeOutcome.Err("unsupported", request.method)
    }
}
