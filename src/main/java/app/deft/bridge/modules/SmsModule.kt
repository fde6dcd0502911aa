/*
 * Serves the sms.* bridge methods by reading and writing the Android Telephony SMS and MMS
 * providers through the ContentResolver, and sends through SmsManager. The list methods take a
 * limit and offset from BulkRows, must pass the BulkRows gate before any query, and record the
 * returned row count afterward. Message listing merges SMS rows with MMS inbox and sent-box rows
 * into one newest-first list. MMS ids carry an "mms:" prefix so that markRead and delete can route
 * an id back to the right provider. Both send paths reject MMI-like recipients, hand the message
 * to SmsManager, then write a copy into the sent box.
 */
package app.deft.bridge.modules

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Base64

import androidx.core.content.FileProvider

import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BulkRows
import app.deft.bridge.jsonArg
import app.deft.sms.MmsPdu

import java.io.File

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// MMS address types for the sender and the recipients.
internal const val MMS_ADDR_TYPE_FROM = 137

/**
 * mmsAddress asks for TO on sent-box messages and FROM on inbox messages. insertSentMms stores the
 * recipient as TO.
 */
internal const val MMS_ADDR_TYPE_TO = 151

/**
 * Holds only the Context, so each request queries the providers afresh and nothing carries over
 * between calls.
 */
class SmsModule(private val context: Context) : BridgeModule {
    /**
     * Method names must match exactly; anything else returns Err "unsupported" with the name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when {
        request.method == "sms.listThreads" -> listThreads(request)
        request.method == "sms.listMessages" -> listMessages(request)
        request.method == "sms.send" -> send(request)
        request.method == "sms.sendMms" -> sendMms(request)
        request.method == "sms.markRead" -> markRead(request)
        request.method == "sms.delete" -> delete(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private suspend fun listThreads(request: BridgeRequest): BridgeOutcome {
        val limit = BulkRows.limit(request.args["limit"]?.jsonPrimitive?.intOrNull, 100)
        val offset = BulkRows.offset(request.args["offset"]?.jsonPrimitive?.intOrNull)
        // A non-null gate result is returned as it is, ending the call before the provider is
        // queried.
        BulkRows.gate(context, request, "Export messages", limit, "conversations")?.also { return it }
        val rows = buildList {
            var skipped = 0
            context.contentResolver.query(
                Telephony.Sms.Conversations.CONTENT_URI,
                arrayOf(
                    Telephony.Sms.Conversations.THREAD_ID,
                    Telephony.Sms.Conversations.SNIPPET,
                    Telephony.Sms.Conversations.MESSAGE_COUNT,
                ),
                null,
                null,
                "date DESC",
            )?.use { cursor ->
                while (cursor.moveToNext() && size < limit) {
                    // Paging is done in the loop. With offset 20 and limit 10, rows 1–20 are
                    // counted and skipped, and rows 21–30 are kept. size counts only kept rows.
                    if (skipped++ < offset) continue
                    add(buildJsonObject {
                        // Null columns become "", so every thread object has all three keys.
                        put("threadId", JsonPrimitive(cursor.getString(0) ?: ""))
                        put("snippet", JsonPrimitive(cursor.getString(1) ?: ""))
                        put("count", JsonPrimitive(cursor.getInt(2)))
                    })
                }
            }
        }
        BulkRows.record(request.webAppId, "Export messages", rows.size)
        return BridgeOutcome.Ok(JsonArray(rows), BulkRows.metadata(rows.size))
    }

    private suspend fun listMessages(request: BridgeRequest): BridgeOutcome {
        val threadId = jsonArg(request.args, "threadId")
        val limit = BulkRows.limit(request.args["limit"]?.jsonPrimitive?.intOrNull)
        val offset = BulkRows.offset(request.args["offset"]?.jsonPrimitive?.intOrNull)
        // Every message up to offset + limit is read into memory before paging, so that sum is
        // capped. Offset 9990 with limit 20 gives 10010 and is refused.
        if (offset + limit > 10000) {
            return BridgeOutcome.Err("invalid_args", "offset + limit must be at most 10000; use a smaller offset")
        }
        BulkRows.gate(context, request, "Export messages", limit, "messages")?.also { return it }
        // Fetch window = offset + limit, then page. This is the number of most-recent
        // messages we need to read to reach the requested page.
        val window = offset + limit
        // Without a threadId the query covers all threads. With one, the id is bound as a
        // selection argument and not spliced into the SQL.
        val selection = if (threadId.isNullOrBlank()) null else "${Telephony.Sms.THREAD_ID}=?"
        val selArgs = if (threadId.isNullOrBlank()) null else arrayOf(threadId)
        val rows = mutableListOf<JsonObject>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ, Telephony.Sms.THREAD_ID),
            selection,
            selArgs,
            "${Telephony.Sms.DATE} DESC",
        )?.use { cursor ->
            var count = 0
            // Reads at most window SMS rows, newest first. The page is cut only after the MMS rows
            // are merged in, since paging SMS alone would skip MMS that fall between them.
            while (cursor.moveToNext() && count < window) {
                rows.add(buildJsonObject {
                    put("id", JsonPrimitive(cursor.getString(0) ?: ""))
                    put("address", JsonPrimitive(cursor.getString(1) ?: ""))
                    put("body", JsonPrimitive(cursor.getString(2) ?: ""))
                    put("date", JsonPrimitive(cursor.getLong(3)))
                    put("type", JsonPrimitive(cursor.getInt(4)))
                    put("read", JsonPrimitive(cursor.getInt(5) == 1))
                    put("threadId", JsonPrimitive(cursor.getString(6) ?: ""))
                    // isMms false marks rows whose id is a plain SMS _id.
                    put("isMms", JsonPrimitive(false))
                })
                count++
            }
        }
        // Each MMS box is read up to the same window. coerceAtLeast(1) keeps that at one or more
        // even when window is 0.
        val mmsWindow = window.coerceAtLeast(1)
        rows += queryMmsRows(Telephony.Mms.MESSAGE_BOX_INBOX, mmsWindow, threadId)
        rows += queryMmsRows(Telephony.Mms.MESSAGE_BOX_SENT, mmsWindow, threadId)
        // Each source was cut at window, so the newest window rows of the merge are the newest
        // overall. For window 30, up to 30 SMS, 30 inbox and 30 sent rows are read, and the top 30
        // of those 90 are correct. A date that can't be read as a Long sorts as 0.
        rows.sortByDescending { (it["date"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L }
        // Only the merged, sorted list is paged.
        val page = rows.drop(offset).take(limit)
        BulkRows.record(request.webAppId, "Export messages", page.size)
        return BridgeOutcome.Ok(JsonArray(page), BulkRows.metadata(page.size))
    }

    /**
     * Returns up to limit rows from one MMS box, newest first, shaped like the SMS rows of
     * listMessages.
     */
    private fun queryMmsRows(
        box: Int,
        limit: Int,
        threadId: String?,
    ): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        val uri = Telephony.Mms.CONTENT_URI
        val cols = arrayOf(
            Telephony.Mms._ID,
            Telephony.Mms.DATE,
            Telephony.Mms.READ,
            Telephony.Mms.SUBJECT,
            Telephony.Mms.THREAD_ID,
        )
        // The box is always filtered. The thread filter and its argument are added together, so
        // the placeholders and the args array stay matched.
        val selection = "${Telephony.Mms.MESSAGE_BOX}=?" +
            if (threadId.isNullOrBlank()) "" else " AND ${Telephony.Mms.THREAD_ID}=?"
        val selectionArgs = if (threadId.isNullOrBlank()) {
            arrayOf(box.toString())
        } else {
            arrayOf(box.toString(), threadId)
        }
        context.contentResolver.query(uri, cols, selection, selectionArgs, "${Telephony.Mms.DATE} DESC")?.use { c ->
            var n = 0
            while (c.moveToNext() && n < limit) {
                // A row with a null id is skipped and doesn't count toward limit.
                val id = c.getString(0) ?: continue
                // Sent-box rows show the recipient; inbox rows show the sender.
                val addr = mmsAddress(id, if (box == Telephony.Mms.MESSAGE_BOX_SENT) MMS_ADDR_TYPE_TO else MMS_ADDR_TYPE_FROM)
                out += buildJsonObject {
                    // The "mms:" prefix lets markRead and delete send this id to the MMS table.
                    put("id", JsonPrimitive("mms:$id"))
                    put("address", JsonPrimitive(addr))
                    // The MMS subject fills "body"; part text is not read.
                    put("body", JsonPrimitive(c.getString(3) ?: ""))
                    // MMS dates are stored in seconds and SMS dates in milliseconds. Multiplying
                    // by 1000 makes them sortable together, so 1000 becomes 1000000.
                    put("date", JsonPrimitive(c.getLong(1) * 1000L))
                    // Maps the box to the SMS type constants, so callers read one "type" field for
                    // both kinds.
                    put("type", JsonPrimitive(if (box == Telephony.Mms.MESSAGE_BOX_INBOX) Telephony.Sms.MESSAGE_TYPE_INBOX else Telephony.Sms.MESSAGE_TYPE_SENT))
                    put("read", JsonPrimitive(c.getInt(2) == 1))
                    put("threadId", JsonPrimitive(c.getString(4) ?: ""))
                    put("isMms", JsonPrimitive(true))
                }
                n++
            }
        }
        return out
    }

    /**
     * Tries the address of the requested type first, then any address row, then "".
     */
    private fun mmsAddress(messageId: String, type: Int): String {
        val uri = Uri.parse("content://mms/$messageId/addr")
        context.contentResolver.query(
            uri,
            arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
            "${Telephony.Mms.Addr.TYPE}=?",
            arrayOf(type.toString()),
            null,
        )?.use { c ->
            if (c.moveToFirst()) return c.getString(0) ?: ""
        }
        // Fallback for messages that have no address row of the requested type.
        context.contentResolver.query(uri, arrayOf(Telephony.Mms.Addr.ADDRESS), null, null, null)?.use { c ->
            if (c.moveToFirst()) return c.getString(0) ?: ""
        }
        return ""
    }

    private fun send(request: BridgeRequest): BridgeOutcome {
        val to = jsonArg(request.args, "to") ?: return BridgeOutcome.Err("invalid_args", "to required")
        val body = jsonArg(request.args, "body") ?: return BridgeOutcome.Err("invalid_args", "body required")
        // A recipient containing * or # is refused before anything is sent.
        if (to.any { it == '*' || it == '#' }) return BridgeOutcome.Err("invalid_args", "refusing MMI")
        // This is null only when subscriptionId is present but not an integer. When it is absent,
        // the default SMS subscription is used.
        val subId = optionalSubscriptionId(request) ?: return BridgeOutcome.Err("invalid_args", "subscriptionId must be a number")
        val sms = smsManager(subId)
        // A body that fits in one part uses the single-part send; longer ones go out as multipart.
        val parts = sms.divideMessage(body)
        if (parts.size <= 1) {
            // No sent or delivery intents are passed, so the Ok returned here does not reflect
            // whether the message was delivered.
            sms.sendTextMessage(to, null, body, null, null)
        } else {
            sms.sendMultipartTextMessage(to, null, parts, null, null)
        }
        // Writes a sent-box copy stamped with the current time in milliseconds, read and of type
        // SENT.
        context.contentResolver.insert(
            Telephony.Sms.Sent.CONTENT_URI,
            ContentValues().apply {
                put(Telephony.Sms.ADDRESS, to)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
                put(Telephony.Sms.READ, 1)
            },
        )
        return BridgeOutcome.Ok()
    }

    private fun sendMms(request: BridgeRequest): BridgeOutcome {
        val to = jsonArg(request.args, "to") ?: return BridgeOutcome.Err("invalid_args", "to required")
        val body = jsonArg(request.args, "body")
        val base64 = jsonArg(request.args, "base64")
        val mime = jsonArg(request.args, "mime")
        if (to.any { it == '*' || it == '#' }) return BridgeOutcome.Err("invalid_args", "refusing MMI")
        // Text alone, an attachment alone, or both are accepted.
        if (body.isNullOrBlank() && base64.isNullOrBlank()) {
            return BridgeOutcome.Err("invalid_args", "body or base64 required")
        }
        val attachment = if (base64.isNullOrBlank()) {
            null
        } else {
            // A decoding exception becomes Err "invalid base64" instead of being thrown.
            runCatching { Base64.decode(base64, Base64.DEFAULT) }
                .getOrElse { return BridgeOutcome.Err("invalid_args", "invalid base64") }
        }
        // The limit applies to the decoded bytes: 512 * 1024 = 524288.
        if (attachment != null && attachment.size > 512 * 1024) {
            return BridgeOutcome.Err("invalid_args", "MMS attachment larger than 512KB")
        }
        // A failure to build the PDU returns its exception message, or a fixed text if there is
        // none.
        val pdu = runCatching {
            MmsPdu.encodeSendReq(to, body, mime, attachment)
        }.getOrElse { return BridgeOutcome.Err("invalid_args", it.message ?: "could not build MMS") }

        // The PDU is written under the cache's mms directory with a timestamped name, then shared
        // through the "<package>.files" FileProvider authority so the system sender can read it.
        val dir = File(context.cacheDir, "mms").apply { mkdirs() }
        val file = File(dir, "out_${System.currentTimeMillis()}.pdu").also { it.writeBytes(pdu) }
        val contentUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file,
        )
        // This path always uses the default SMS subscription and does not read a subscriptionId
        // argument.
        val subId = SubscriptionManager.getDefaultSmsSubscriptionId()
        val sms = smsManager(subId)
        sms.sendMultimediaMessage(context, contentUri, null, null, null)
        insertSentMms(to, body)
        return BridgeOutcome.Ok()
    }

    private fun insertSentMms(to: String, body: String?) {
        // Any failure while writing the sent copy is caught here, so sendMms still returns Ok.
        runCatching {
            val msgId = context.contentResolver.insert(
                Telephony.Mms.Sent.CONTENT_URI,
                ContentValues().apply {
                    put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT)
                    // Stored in seconds, matching the ×1000 that queryMmsRows applies on read.
                    put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L)
                    put(Telephony.Mms.READ, 1)
                    // Only the first 100 characters are kept; queryMmsRows later shows this
                    // subject as the body.
                    if (!body.isNullOrBlank()) put(Telephony.Mms.SUBJECT, body.take(100))
                },
            )?.lastPathSegment
            if (msgId != null) {
                context.contentResolver.insert(
                    Uri.parse("content://mms/$msgId/addr"),
                    ContentValues().apply {
                        put(Telephony.Mms.Addr.ADDRESS, to)
                        put(Telephony.Mms.Addr.TYPE, MMS_ADDR_TYPE_TO)
                        put(Telephony.Mms.Addr.MSG_ID, msgId.toLong())
                        put(Telephony.Mms.Addr.CHARSET, 106)
                    },
                )
            }
        }
    }

    /**
     * A missing key gives the default SMS subscription. A value that is not a JSON primitive, or
     * not an integer, gives null.
     */
    private fun optionalSubscriptionId(request: BridgeRequest): Int? {
        if (!request.args.containsKey("subscriptionId")) {
            return SubscriptionManager.getDefaultSmsSubscriptionId()
        }
        val primitive = request.args["subscriptionId"] as? JsonPrimitive
        return primitive?.intOrNull
    }

    /**
     * On Android S and later the system service is scoped with createForSubscriptionId; older
     * versions use the deprecated static factory.
     */
    private fun smsManager(subId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subId)
        }

    /**
     * An "mms:" id updates the MMS table by its stripped id; any other id updates the SMS table.
     * The update count is not checked, so an unknown id still returns Ok.
     */
    private fun markRead(request: BridgeRequest): BridgeOutcome {
        val id = jsonArg(request.args, "id") ?: return BridgeOutcome.Err("invalid_args", "id required")
        if (id.startsWith("mms:")) {
            val mmsId = id.removePrefix("mms:")
            context.contentResolver.update(
                Telephony.Mms.CONTENT_URI,
                ContentValues().apply { put(Telephony.Mms.READ, 1) },
                "${Telephony.Mms._ID}=?",
                arrayOf(mmsId),
            )
        } else {
            context.contentResolver.update(
                Telephony.Sms.CONTENT_URI,
                ContentValues().apply { put(Telephony.Sms.READ, 1) },
                "${Telephony.Sms._ID}=?",
                arrayOf(id),
            )
        }
        return BridgeOutcome.Ok()
    }

    /**
     * Routes ids the same way markRead does. The delete count is not checked, so a missing message
     * still returns Ok.
     */
    private fun delete(request: BridgeRequest): BridgeOutcome {
        val id = jsonArg(request.args, "id") ?: return BridgeOutcome.Err("invalid_args", "id required")
        if (id.startsWith("mms:")) {
            val mmsId = id.removePrefix("mms:")
            context.contentResolver.delete(
                Telephony.Mms.CONTENT_URI,
                "${Telephony.Mms._ID}=?",
                arrayOf(mmsId),
            )
        } else {
            context.contentResolver.delete(
                Telephony.Sms.CONTENT_URI,
                "${Telephony.Sms._ID}=?",
                arrayOf(id),
            )
        }
        return BridgeOutcome.Ok()
    }
}
