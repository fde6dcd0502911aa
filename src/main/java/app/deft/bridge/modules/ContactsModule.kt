package app.deft.bridge.modules

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.OsPermissions
import app.deft.bridge.jsonArg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * ContactsModule — `window.Deft.contacts` against ContactsContract.
 *
 *   - list({query?}) / search({query}) -> [{id, name}]
 *   - get({id}) -> {id, name, phones, emails, org}
 *   - create({name, phone?, email?, org?}) -> {id}
 *   - update({id, name?, phone?, email?, org?}) -> {id}
 *   - delete({id}) -> null
 *
 * Reads need READ_CONTACTS; create, update and delete also WRITE_CONTACTS.
 */
class ContactsModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        val write = request.method in WRITES
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            if (write) listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            else listOf(Manifest.permission.READ_CONTACTS),
            "Contacts permission not granted to the launcher",
        )?.let { return it }

        return withContext(Dispatchers.IO) {
            when (request.method) {
                "contacts.list" -> list(jsonArg(request.args, "query"))
                "contacts.search" -> list(
                    jsonArg(request.args, "query")?.takeIf { it.isNotBlank() }
                        ?: return@withContext BridgeOutcome.Err("invalid_args", "query required"),
                )
                "contacts.get" -> withId(request) { get(it) }
                "contacts.create" -> create(request)
                "contacts.update" -> withId(request) { update(it, request) }
                "contacts.delete" -> withId(request) { delete(it) }
                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }
    }

    private inline fun withId(request: BridgeRequest, block: (Long) -> BridgeOutcome): BridgeOutcome {
        val id = jsonArg(request.args, "id")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        return block(id)
    }

    private fun list(query: String?): BridgeOutcome {
        // A query goes through the provider's filter, which matches names, nicknames and numbers.
        val uri = if (query.isNullOrBlank()) Contacts.CONTENT_URI
        else Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(query))
        val out = buildJsonArray {
            context.contentResolver.query(
                uri, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY), null, null,
                "${Contacts.DISPLAY_NAME_PRIMARY} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    add(buildJsonObject {
                        put("id", c.getLong(0).toString())
                        put("name", c.getString(1) ?: "")
                    })
                }
            }
        }
        return BridgeOutcome.Ok(out)
    }

    private fun get(id: Long): BridgeOutcome {
        val name = context.contentResolver.query(
            ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
            arrayOf(Contacts.DISPLAY_NAME_PRIMARY), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) ?: "" else null }
            ?: return notFound()
        val phones = mutableListOf<String>()
        val emails = mutableListOf<String>()
        var org: String? = null
        context.contentResolver.query(
            Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.DATA1),
            "${Data.CONTACT_ID} = ?", arrayOf(id.toString()), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val value = c.getString(1) ?: continue
                when (c.getString(0)) {
                    Phone.CONTENT_ITEM_TYPE -> phones += value
                    Email.CONTENT_ITEM_TYPE -> emails += value
                    Organization.CONTENT_ITEM_TYPE -> if (org == null) org = value
                }
            }
        }
        return BridgeOutcome.Ok(buildJsonObject {
            put("id", id.toString())
            put("name", name)
            put("phones", buildJsonArray { phones.forEach { add(JsonPrimitive(it)) } })
            put("emails", buildJsonArray { emails.forEach { add(JsonPrimitive(it)) } })
            put("org", org)
        })
    }

    private fun create(request: BridgeRequest): BridgeOutcome {
        val name = jsonArg(request.args, "name")?.takeIf { it.isNotBlank() }
            ?: return BridgeOutcome.Err("invalid_args", "name required")
        // A contact without an account stays on this phone only.
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build(),
        )
        for ((mime, values) in fields(request, name)) {
            ops += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mime)
                .withValues(values)
                .build()
        }
        val rawUri = runCatching { context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops).firstOrNull()?.uri }
            .getOrNull() ?: return BridgeOutcome.Err("invalid_args", "could not create contact")
        val id = context.contentResolver.query(rawUri, arrayOf(RawContacts.CONTACT_ID), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ?: return BridgeOutcome.Err("invalid_args", "could not create contact")
        return BridgeOutcome.Ok(buildJsonObject { put("id", id.toString()) })
    }

    private fun update(id: Long, request: BridgeRequest): BridgeOutcome {
        val changes = fields(request, jsonArg(request.args, "name"))
        // At least one field must be present, otherwise nothing would be written.
        if (changes.isEmpty()) return BridgeOutcome.Err("invalid_args", "nothing to update")
        val rawId = context.contentResolver.query(
            RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
            "${RawContacts.CONTACT_ID} = ?", arrayOf(id.toString()), null,
        )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null } ?: return notFound()
        for ((mime, values) in changes) {
            // The first row of each kind is replaced; a kind the contact lacks is added.
            val rows = context.contentResolver.query(
                Data.CONTENT_URI, arrayOf(Data._ID),
                "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(rawId.toString(), mime),
                "${Data._ID} ASC",
            )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }?.let { dataId ->
                context.contentResolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, dataId), values, null, null)
            } ?: 0
            if (rows == 0) {
                context.contentResolver.insert(
                    Data.CONTENT_URI,
                    ContentValues(values).apply {
                        put(Data.RAW_CONTACT_ID, rawId)
                        put(Data.MIMETYPE, mime)
                    },
                )
            }
        }
        return BridgeOutcome.Ok(buildJsonObject { put("id", id.toString()) })
    }

    private fun delete(id: Long): BridgeOutcome {
        val rows = context.contentResolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null)
        // Zero rows deleted means no contact has this id.
        if (rows == 0) return notFound()
        return BridgeOutcome.Ok()
    }

    /** The data rows the request sets, by MIME type. */
    private fun fields(request: BridgeRequest, name: String?): List<Pair<String, ContentValues>> = buildList {
        name?.let { add(StructuredName.CONTENT_ITEM_TYPE to ContentValues().apply { put(StructuredName.DISPLAY_NAME, it) }) }
        jsonArg(request.args, "phone")?.let {
            add(Phone.CONTENT_ITEM_TYPE to ContentValues().apply { put(Phone.NUMBER, it); put(Phone.TYPE, Phone.TYPE_MOBILE) })
        }
        jsonArg(request.args, "email")?.let {
            add(Email.CONTENT_ITEM_TYPE to ContentValues().apply { put(Email.ADDRESS, it); put(Email.TYPE, Email.TYPE_OTHER) })
        }
        jsonArg(request.args, "org")?.let {
            add(Organization.CONTENT_ITEM_TYPE to ContentValues().apply { put(Organization.COMPANY, it) })
        }
    }

    private fun notFound() = BridgeOutcome.Err("invalid_args", "contact not found")

    private companion object {
        val WRITES = setOf("contacts.create", "contacts.update", "contacts.delete")
    }
}
