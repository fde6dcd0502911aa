/*
 * Serves media bridge requests by reading the device MediaStore image, video or audio collection
 * on the IO dispatcher. Picker-session methods are passed to the session module before any other
 * check. Every other call needs an on-screen surface, valid arguments and then the kind's OS
 * permission, asked for if missing. Query pages a newest-first list into JSON rows, thumbnail
 * returns a base64 JPEG of the system thumbnail, and read returns an item's whole bytes in base64
 * under a size cap checked twice.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import androidx.core.content.ContextCompat
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.MediaSpec
import app.deft.bridge.OsPermissions
import app.deft.bridge.jsonArg
import android.content.ContentUris
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * `media.*`: read-only access to the device MediaStore image, video and audio
 * collections (query / thumbnail / read); the picker session methods are
 * handed to [MediaSessionModule].
 *
 * Every method first needs the app on screen, then the matching OS media
 * permission (asked for on first use). Item ids are the MediaStore `_ID`.
 */
class MediaModule(private val context: Context) : BridgeModule {

    /**
     * Built once with the same context, so every picker-session call goes to this one instance.
     */
    private val session = MediaSessionModule(context)

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // Runs before the on-screen check, so session methods are not subject to it here and apply
        // whatever rules they have.
        if (request.method in MediaSessionModule.METHODS) return session.invoke(request)
        // A null surface means no visible host for this request's app, so nothing is queried or
        // asked for.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        // Resolver queries, thumbnail loads and stream reads block, so all three handlers run on
        // the IO dispatcher.
        return withContext(Dispatchers.IO) {
            when (request.method) {
                "media.query" -> query(request, request.args)
                "media.thumbnail" -> thumbnail(request, request.args)
                "media.read" -> read(request, request.args)
                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }
    }

    // -- media.query: newest-first index, paged, kind-filtered ---------------

    private suspend fun query(request: BridgeRequest, args: JsonObject): BridgeOutcome {
        // A null from the parser means any one of the four arguments failed, so one shared message
        // describes all of their rules.
        val q = MediaSpec.parseQuery(
            jsonArg(args, "kind"), jsonArg(args, "since"),
            jsonArg(args, "limit"), jsonArg(args, "offset"),
        ) ?: return invalid(KIND_MESSAGE)
        // A null means access is already held; any non-null outcome from asking the OS ends the
        // call with that outcome instead of items.
        accessOrAsk(q.kind, request)?.let { return it }

        val queryArgs = Bundle().apply {
            // Sorting DATE_ADDED descending, with limit and offset applied after it, gives
            // newest-first pages.
            putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.MediaColumns.DATE_ADDED))
            putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            putInt(ContentResolver.QUERY_ARG_LIMIT, q.limit)
            putInt(ContentResolver.QUERY_ARG_OFFSET, q.offset)
            // The filter is added only when since was given; without it the whole collection is
            // paged.
            q.sinceMs?.let { since ->
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.DATE_ADDED} >= ?")
                // DATE_ADDED is stored in seconds while since is milliseconds, and integer
                // division rounds down, so since 5999 becomes "5" and an item added at second 5 is
                // still returned.
                putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    arrayOf((since / 1000).toString()),
                )
            }
        }
        val items = buildJsonArray {
            // A null cursor leaves the array empty, so the call still succeeds with no items.
            context.contentResolver.query(collection(q.kind), MediaSpec.columns(q.kind).toTypedArray(), queryArgs, null)
                ?.use { cursor -> while (cursor.moveToNext()) add(row(cursor)) }
        }
        return BridgeOutcome.Ok(items)
    }

    // -- media.thumbnail: system thumbnail, never the full decode ------------

    private suspend fun thumbnail(request: BridgeRequest, args: JsonObject): BridgeOutcome {
        // All arguments are checked before permission is asked, so bad input never triggers an OS
        // prompt.
        val kind = kindArg(args) ?: return invalid(KIND_MESSAGE)
        val id = MediaSpec.parseId(jsonArg(args, "id")) ?: return invalid("id from media.query required")
        // The parsed size is used for both sides, so the requested thumbnail is square.
        val size = MediaSpec.parseThumbSize(jsonArg(args, "size")) ?: return invalid("size must be 64 to 512")
        accessOrAsk(kind, request)?.let { return it }

        val uri = ContentUris.withAppendedId(collection(kind), id)
        val bitmap = try {
            // Only IOException is caught; it is reported as a missing item.
            context.contentResolver.loadThumbnail(uri, Size(size, size), null)
        } catch (_: IOException) {
            return invalid("No item with that id")
        }
        val jpeg = ByteArrayOutputStream()
        // The system bitmap is re-encoded as JPEG at quality 85 whatever the original format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)
        val bytes = jpeg.toByteArray()
        // Recycled only after its bytes are copied out, since the bitmap is not used again.
        bitmap.recycle()
        return BridgeOutcome.Ok(buildJsonObject {
            put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP)))
        })
    }

    // -- media.read: whole item bytes, up to 7 MB ----------------------------

    private suspend fun read(request: BridgeRequest, args: JsonObject): BridgeOutcome {
        val kind = kindArg(args) ?: return invalid(KIND_MESSAGE)
        val id = MediaSpec.parseId(jsonArg(args, "id")) ?: return invalid("id from media.query required")
        accessOrAsk(kind, request)?.let { return it }

        val uri = ContentUris.withAppendedId(collection(kind), id)
        val resolver = context.contentResolver
        // A null cursor or no row both end as not found; a missing SIZE counts as 0, which passes
        // the stored-size check and leaves only the stream cap.
        val meta = resolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) (number(cursor, MediaStore.MediaColumns.SIZE) ?: 0L) to text(cursor, MediaStore.MediaColumns.MIME_TYPE)
                else null
            } ?: return invalid("No item with that id")
        val (size, mime) = meta
        // 7_340_032 is 7 × 1024 × 1024 bytes, the same cap given to readCapped below.
        if (size > 7_340_032L) return invalid("too large; use files.* for big files")

        // runCatching turns any exception from opening the stream into the same error as a null
        // stream.
        val stream = runCatching { resolver.openInputStream(uri) }.getOrNull()
            ?: return invalid("could not read the item")
        // Cap the stream read as well as checking the stored size.
        val bytes = stream.use { readCapped(it, 7_340_032) }
            ?: return invalid("too large; use files.* for big files")
        return BridgeOutcome.Ok(buildJsonObject {
            put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP)))
            // The default mime is used when the column was null.
            put("mime", JsonPrimitive(mime ?: "application/octet-stream"))
        })
    }

    // -- Cursor → item -------------------------------------------------------

    private fun row(cursor: Cursor): JsonObject = buildJsonObject {
        // The id is sent as a string; a missing _ID becomes "0".
        put("id", JsonPrimitive((number(cursor, MediaStore.MediaColumns._ID) ?: 0L).toString()))
        put("name", JsonPrimitive(text(cursor, MediaStore.MediaColumns.DISPLAY_NAME) ?: ""))
        put("mime", JsonPrimitive(text(cursor, MediaStore.MediaColumns.MIME_TYPE) ?: "application/octet-stream"))
        put("size", JsonPrimitive(number(cursor, MediaStore.MediaColumns.SIZE) ?: 0L))
        // number returns null for columns absent from the kind's projection, so width, height and
        // duration appear only where present.
        number(cursor, MediaStore.MediaColumns.WIDTH)?.let { put("width", JsonPrimitive(it)) }
        number(cursor, MediaStore.MediaColumns.HEIGHT)?.let { put("height", JsonPrimitive(it)) }
        number(cursor, MediaStore.MediaColumns.DURATION)?.let { put("durationMs", JsonPrimitive(it)) }
        // Zero or negative dates are left out rather than sent.
        number(cursor, MediaStore.MediaColumns.DATE_TAKEN)?.takeIf { it > 0 }?.let {
            put("dateTaken", JsonPrimitive(it))
        }
        // Folder name first, else the audio album.
        val album = text(cursor, "bucket_display_name") ?: text(cursor, "album")
        album?.let { put("album", JsonPrimitive(it)) }
    }

    /**
     * Returns null both when the column is missing from the cursor (index −1) and when the stored
     * value is null.
     */
    private fun text(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        if (index < 0 || cursor.isNull(index)) return null
        return cursor.getString(index)
    }

    private fun number(cursor: Cursor, column: String): Long? {
        val index = cursor.getColumnIndex(column)
        if (index < 0 || cursor.isNull(index)) return null
        return cursor.getLong(index)
    }

    // -- Plumbing ------------------------------------------------------------

    private fun kindArg(args: JsonObject): String? {
        val kind = jsonArg(args, "kind")
        // Only membership in MediaSpec.KINDS is checked here; any other value, or no kind, gives
        // null.
        return kind?.takeIf { it in MediaSpec.KINDS }
    }

    /**
     * Any kind other than images or video maps to audio, so callers must validate the kind first.
     */
    private fun collection(kind: String): Uri = when (kind) {
        "images" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }

    /** Whether any access to [kind] is already held (full, selected-access, or legacy storage). */
    private fun hasAccess(kind: String): Boolean {
        // Below API 33 one storage permission covers all three kinds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return granted(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // On API 33+ the kind's own media permission counts as full access.
        if (granted(mediaPermission(kind))) return true
        // Selected-photos access (API 34+) covers images and video, never audio.
        return kind != "audio" &&
            Build.VERSION.SDK_INT >= 34 &&
            granted("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
    }

    /** Null when access is held; otherwise the outcome of asking the OS for it. */
    private suspend fun accessOrAsk(kind: String, request: BridgeRequest): BridgeOutcome? {
        // Checks every permission hasAccess accepts before asking, so the prompt appears only when
        // none is held.
        if (hasAccess(kind)) return null
        // Only the kind's own media permission is requested, never the selected-photos one.
        return OsPermissions.ensure(
            context,
            request.webAppId,
            request.background,
            listOf(mediaPermission(kind)),
            "Allow photos, videos and music",
        )
    }

    /**
     * Gives the same storage permission for every kind below API 33, matching hasAccess.
     */
    private fun mediaPermission(kind: String): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_EXTERNAL_STORAGE
        else when (kind) {
            "images" -> Manifest.permission.READ_MEDIA_IMAGES
            "video" -> Manifest.permission.READ_MEDIA_VIDEO
            else -> Manifest.permission.READ_MEDIA_AUDIO
        }

    /**
     * Checks the permission against the context the module was built with.
     */
    private fun granted(name: String): Boolean =
        ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED

    /**
     * Every argument, lookup and size failure in this module uses the invalid_args code.
     */
    private fun invalid(message: String) = BridgeOutcome.Err("invalid_args", message)

    /** Read the whole stream, or null once [limit] is crossed. */
    private fun readCapped(input: InputStream, limit: Int): ByteArray? {
        // Bytes collect in memory and are copied out only once the end of the stream is reached.
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return out.toByteArray()
            // The size is checked before writing, so at most limit bytes are ever held; with limit
            // 10 and 8 held, a 3-byte read returns null and a 2-byte read reaches exactly 10 and
            // continues.
            if (out.size() + n > limit) return null
            out.write(buffer, 0, n)
        }
    }

    private companion object {
        /**
         * Shared by query, thumbnail and read for any bad kind or query argument.
         */
        const val KIND_MESSAGE =
            "kind must be images, video or audio; limit 1 to 500; since and offset whole numbers"
    }
}
