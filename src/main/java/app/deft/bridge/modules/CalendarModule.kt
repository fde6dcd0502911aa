/*
 * Serves calendar bridge calls from web apps by reading and writing the Android calendar provider
 * through the Context's ContentResolver. Every call first passes the permission check in invoke,
 * then is dispatched by method name to one private handler. The handlers parse request.args, touch
 * the Calendars, Instances or Events tables, and wrap the JSON result in BridgeOutcome.Ok, or
 * return Err with code "invalid_args" when arguments or rows are missing. The module keeps no
 * state between calls beyond the Context.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.jsonArg
import app.deft.bridge.OsPermissions
import java.util.TimeZone
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * CalendarModule — `window.Deft.calendar` against CalendarContract.
 *
 *   - listCalendars() -> [{id, name}]
 *   - listEvents({calendarId?, start, end, limit?}) -> [{eventId, title, dtStart, dtEnd, calendarId, description}]
 *   - create({calendarId, title, dtStart, dtEnd, description?}) -> {eventId}
 *   - update({eventId, title?, dtStart?, dtEnd?, description?}) -> {eventId}
 *   - delete({eventId}) -> null
 *
 * Requires both READ_CALENDAR and WRITE_CALENDAR.
 */
class CalendarModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // When ensure returns a non-null outcome it is returned unchanged, so no handler runs
        // without permission. Both read and write permissions are demanded even for the two list
        // methods.
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            "Calendar permission not granted to the launcher",
        )?.let { return it }

        // Method names carry the "calendar." prefix. Any other name yields Err("unsupported") with
        // the method name as the message.
        return when (request.method) {
            "calendar.listCalendars" -> listCalendars()
            "calendar.listEvents" -> listEvents(request)
            "calendar.create" -> create(request)
            "calendar.update" -> update(request)
            "calendar.delete" -> delete(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    private fun listCalendars(): BridgeOutcome {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        )
        // A null cursor from query leaves the array empty rather than failing. use closes the
        // cursor even if a column lookup throws.
        val out = buildJsonArray {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection, null, null, null,
            )?.use { c ->
                val idIdx = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
                val nameIdx =
                    c.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                var n = 0
                // The size check comes after moveToNext, so the output stops at 200 calendars
                // however many the provider holds.
                while (c.moveToNext() && n < 200) {
                    add(
                        buildJsonObject {
                            put("id", c.getLong(idIdx))
                            // A null display name is sent as an empty string, so every entry
                            // always has both keys.
                            put("name", c.getString(nameIdx) ?: "")
                        },
                    )
                    n++
                }
            }
        }
        return BridgeOutcome.Ok(out)
    }

    private fun listEvents(request: BridgeRequest): BridgeOutcome {
        // The value is read as text and then parsed, so both 1700000000000 and "1700000000000" are
        // accepted. A missing or non-numeric value returns invalid_args before any query runs.
        val start = request.args["start"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "start required (epoch ms)")
        val end = request.args["end"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "end required (epoch ms)")
        // A missing or non-integer limit falls back to 100, and any value is clamped into 1..100.
        // For example, 0 becomes 1 and 500 becomes 100.
        val limit = (request.args["limit"]?.jsonPrimitive?.intOrNull
            ?: 100).coerceIn(1, 100)
        // calendarId is optional. If it does not parse as a Long, it is treated as absent and
        // events from all calendars are returned.
        val calendarId = jsonArg(request.args, "calendarId")?.toLongOrNull()

        // The Instances URI takes begin and end as two appended path segments in that order. It
        // returns one row per occurrence in the window, so a recurring event can appear several
        // times with the same eventId.
        val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(uriBuilder, start)
        ContentUris.appendId(uriBuilder, end)
        // sel and args are built from the same condition, so they are either both null or both
        // set, which keeps the single "?" matched to one argument.
        val sel = if (calendarId != null) "${CalendarContract.Instances.CALENDAR_ID} = ?" else null
        val args = if (calendarId != null) arrayOf(calendarId.toString()) else null

        val proj = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.DESCRIPTION,
        )
        val out = buildJsonArray {
            // Rows are sorted by BEGIN ascending, so when limit cuts the list the earliest
            // occurrences are the ones kept.
            context.contentResolver.query(
                uriBuilder.build(), proj, sel, args,
                "${CalendarContract.Instances.BEGIN} ASC",
            )?.use { c ->
                val eIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
                val tIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
                val bIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
                val ndx = c.getColumnIndexOrThrow(CalendarContract.Instances.END)
                val cIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)
                val dIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION)
                var n = 0
                while (c.moveToNext() && n < limit) {
                    add(
                        buildJsonObject {
                            put("eventId", c.getLong(eIdx))
                            put("title", c.getString(tIdx) ?: "")
                            // dtStart and dtEnd are the occurrence's BEGIN and END times, not the
                            // parent event's own DTSTART and DTEND columns.
                            put("dtStart", c.getLong(bIdx))
                            put("dtEnd", c.getLong(ndx))
                            put("calendarId", c.getLong(cIdx))
                            put("description", c.getString(dIdx) ?: "")
                        },
                    )
                    n++
                }
            }
        }
        return BridgeOutcome.Ok(out)
    }

    private fun create(request: BridgeRequest): BridgeOutcome {
        val calendarId = jsonArg(request.args, "calendarId")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "calendarId required")
        val title = jsonArg(request.args, "title")
            ?: return BridgeOutcome.Err("invalid_args", "title required")
        val dtStart = request.args["dtStart"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "dtStart required (epoch ms)")
        val dtEnd = request.args["dtEnd"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "dtEnd required (epoch ms)")
        val description = jsonArg(request.args, "description")

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, dtStart)
            put(CalendarContract.Events.DTEND, dtEnd)
            // The provider requires a time zone when inserting an event, so the device's default
            // zone id is stored alongside the epoch times.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            // A blank description is left out of the row instead of being stored as whitespace.
            if (!description.isNullOrBlank()) put(CalendarContract.Events.DESCRIPTION, description)
        }
        // A null URI from insert is reported as invalid_args, the same code used for bad input.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: return BridgeOutcome.Err("invalid_args", "could not create event")
        // parseId reads the new row id from the last path segment of the returned URI.
        val eventId = ContentUris.parseId(uri)
        return BridgeOutcome.Ok(buildJsonObject { put("eventId", eventId) })
    }

    private fun update(request: BridgeRequest): BridgeOutcome {
        val eventId = jsonArg(request.args, "eventId")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "eventId required")
        val title = jsonArg(request.args, "title")
        val dtStart = request.args["dtStart"]?.jsonPrimitive?.content?.toLongOrNull()
        val dtEnd = request.args["dtEnd"]?.jsonPrimitive?.content?.toLongOrNull()
        val description = jsonArg(request.args, "description")
        // The call is rejected only when all four optional fields are null. A request carrying
        // only eventId therefore does nothing.
        if (title == null && dtStart == null && dtEnd == null && description == null) {
            return BridgeOutcome.Err("invalid_args", "nothing to update")
        }
        val values = ContentValues().apply {
            title?.let { put(CalendarContract.Events.TITLE, it) }
            dtStart?.let { put(CalendarContract.Events.DTSTART, it) }
            dtEnd?.let { put(CalendarContract.Events.DTEND, it) }
            description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            // The time zone is rewritten only when a start or end time changes. A title-only or
            // description-only update leaves the stored zone alone.
            if (dtStart != null || dtEnd != null) {
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
        }
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        // The update targets the single row addressed by the id URI, with no selection. A result
        // of zero rows is reported as "event not found".
        val rows = context.contentResolver.update(uri, values, null, null)
        if (rows == 0) return BridgeOutcome.Err("invalid_args", "event not found")
        return BridgeOutcome.Ok(buildJsonObject { put("eventId", eventId) })
    }

    private fun delete(request: BridgeRequest): BridgeOutcome {
        val eventId = jsonArg(request.args, "eventId")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "eventId required")
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        // The row is deleted by its id URI. Deleting an id that no longer exists affects zero rows
        // and returns the same "event not found" error.
        val rows = context.contentResolver.delete(uri, null, null)
        if (rows == 0) return BridgeOutcome.Err("invalid_args", "event not found")
        // Success carries no payload, matching the null result documented for delete.
        return BridgeOutcome.Ok()
    }
}
