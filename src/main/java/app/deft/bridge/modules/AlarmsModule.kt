/*
 * Handles a web app's bridge calls to schedule, cancel and list its alarms, with each call scoped
 * to the caller's webAppId. invoke picks the handler by method name. Scheduling checks the
 * arguments, stores an AlarmEntity in the repository and then hands it to AlarmScheduler.
 * Cancelling deletes the row and then cancels the OS alarm under the same id.
 */
package app.deft.bridge.modules

import android.content.Context
import app.deft.DeftApp
import app.deft.alarms.AlarmScheduler
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.jsonArg
import app.deft.data.AlarmEntity
import app.deft.data.AppRepository
import app.deft.data.originOf
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

class AlarmsModule(private val context: Context) : BridgeModule {

    /**
     * The getter reads the repository from DeftApp.instance each time it is used, rather than
     * keeping a reference.
     */
    private val repo: AppRepository get() = DeftApp.instance.repository

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "alarms.schedule" -> schedule(request)
        "alarms.cancel" -> cancel(request)
        "alarms.list" -> list(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private suspend fun schedule(request: BridgeRequest): BridgeOutcome {
        // The primitive's content is parsed as a Long, so both 1700000000000 and "1700000000000"
        // are accepted, while 1.5 or "soon" return invalid_args.
        val triggerAt = request.args["triggerAt"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "triggerAt required (epoch ms)")
        val title = request.args.jsonArg("title") ?: return BridgeOutcome.Err("invalid_args", "title required")
        val body = request.args.jsonArg("body") ?: return BridgeOutcome.Err("invalid_args", "body required")
        val url = request.args.jsonArg("url")

        // A url is allowed only when its origin matches the calling app's stored origin, and an
        // app missing from the repository gives not_granted.
        if (url != null) {
            val app = repo.getApp(request.webAppId) ?: return BridgeOutcome.Err("not_granted", "unknown app")
            if (originOf(url) != app.origin) return BridgeOutcome.Err("invalid_args", "url must be same origin")
        }
        // A triggerAt equal to the current millisecond also counts as past and is rejected.
        if (triggerAt <= System.currentTimeMillis()) {
            return BridgeOutcome.Err("invalid_args", "triggerAt must be in the future")
        }

        val id = UUID.randomUUID().toString()
        val entity = AlarmEntity(id, request.webAppId, triggerAt, title, body, url)
        // The row is stored before scheduling, so an alarm that AlarmScheduler could not set as
        // exact is still kept and returned with exact false.
        repo.insertAlarm(entity)
        val exact = AlarmScheduler.schedule(context, entity)

        // When invoked in the background, don't open the OS exact-alarm prompt.
        if (!exact && !request.background) {
            AlarmScheduler.requestExactAlarmAccess(context)
        }
        return BridgeOutcome.Ok(buildJsonObject {
            put("id", JsonPrimitive(id))
            put("exact", JsonPrimitive(exact))
            if (!exact) put("warning", JsonPrimitive("inexact_fallback"))
        })
    }

    private suspend fun cancel(request: BridgeRequest): BridgeOutcome {
        val id = request.args.jsonArg("id") ?: return BridgeOutcome.Err("invalid_args", "id required")
        val alarm = repo.getAlarm(id) ?: return BridgeOutcome.Err("invalid_args", "alarm not found")
        // Cancelling an id owned by another app returns not_granted and leaves that alarm in
        // place.
        if (alarm.webAppId != request.webAppId) {
            return BridgeOutcome.Err("not_granted", "alarm belongs to another app")
        }
        repo.deleteAlarm(id)
        AlarmScheduler.cancel(context, id)
        return BridgeOutcome.Ok()
    }

    private suspend fun list(request: BridgeRequest): BridgeOutcome {
        val alarms = repo.alarmsForApp(request.webAppId)
        return BridgeOutcome.Ok(buildJsonArray {
            alarms.forEach { row ->
                add(buildJsonObject {
                    put("id", JsonPrimitive(row.id))
                    put("triggerAt", JsonPrimitive(row.triggerAt))
                    put("title", JsonPrimitive(row.title))
                    put("body", JsonPrimitive(row.body))
                    // The url key is left out entirely when the stored url is null.
                    row.url?.let { put("url", JsonPrimitive(it)) }
                })
            }
        })
    }
}
