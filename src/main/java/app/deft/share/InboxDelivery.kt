package app.deft.share

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.OpenableColumns
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Where received shares meet the inbox: copying the shared files into the store, and
 * delivering the event either live through [BridgeService] or, when the service is not
 * running, into the repository's event queue.
 */
object InboxDelivery {

    /**
     * Copies up to ten shared files into the inbox. A file that fails to copy is
     * dropped, never fatal.
     */
    suspend fun copy(
        context: Context,
        webAppId: String,
        uris: List<Uri>,
        fallbackMime: String,
    ): List<ShareInbox.Item> {
        val inbox = ShareInbox.forFilesDir(context.filesDir)
        // One timestamp serves the sweep and every store in this call.
        val now = System.currentTimeMillis()
        val resolver = context.contentResolver
        // Copies run off the main thread.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The sweep runs once, before any file of this batch is stored.
            inbox.sweep(now)
            // URIs past the tenth are ignored, and refused or failed ones are dropped, so the
            // result can be shorter than [uris].
            uris.take(10).mapNotNull { uri ->
                // Only URIs that pass the intake check are opened.
                if (!accepts(context, uri)) return@mapNotNull null
                // Any exception while opening or storing drops only this file. A null stream is
                // dropped too.
                runCatching {
                    resolver.openInputStream(uri)?.use { input ->
                        inbox.store(
                            webAppId,
                            displayName(context, uri),
                            resolver.getType(uri) ?: fallbackMime,
                            input,
                            now,
                        )
                    }
                }.getOrNull()
            }
        }
    }

    /**
     * Whether [uri] may be read: only `content://` URIs, judged by [UriIntake] from the
     * resolved provider and this app's read grant.
     */
    fun accepts(context: Context, uri: Uri): Boolean {
        // Any scheme other than `content`, `file` included, is refused before any provider lookup.
        if (uri.scheme != "content") return false
        // The provider stays null when the URI has no authority, or when the lookup throws or
        // finds nothing. [UriIntake] decides what a null provider means.
        val provider = uri.authority?.let { authority ->
            runCatching {
                context.packageManager.resolveContentProvider(authority, PackageManager.GET_URI_PERMISSION_PATTERNS)
            }.getOrNull()
        }?.let { info ->
            UriIntake.Provider(
                info.packageName,
                info.exported,
                info.readPermission != null || info.pathPermissions?.any { it.readPermission != null } == true,
                // An unknown application is treated as a system one.
                info.applicationInfo?.let { (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 } ?: true,
            )
        }
        // A permission check that throws counts as no grant.
        val granted = runCatching {
            context.checkUriPermission(
                uri,
                Process.myPid(),
                Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            ) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        return UriIntake.allowed(uri.scheme, provider, context.packageName, granted)
    }

    /** The (id, name, mime, size) descriptions of the stored items. */
    fun itemsJson(items: List<ShareInbox.Item>): JsonArray =
        buildJsonArray {
            // Entries keep the order of [items].
            for (item in items) {
                add(buildJsonObject {
                    put("id", JsonPrimitive(item.id))
                    put("name", JsonPrimitive(item.name))
                    put("mime", JsonPrimitive(item.mime))
                    put("size", JsonPrimitive(item.size))
                })
            }
        }

    /**
     * Backpressure: null while the web app's inbox can take more, otherwise the
     * user-facing message to show.
     */
    fun fullMessage(context: Context, webAppId: String, appName: String): String? {
        val inbox = ShareInbox.forFilesDir(context.filesDir)
        return if (inbox.full(webAppId, System.currentTimeMillis())) {
            "$appName has too many files it has not opened yet. Open it first, then try again."
        } else {
            null
        }
    }

    /** Delivers the event live when the bridge service runs, otherwise queues it. */
    suspend fun emit(webAppId: String, event: String, payloadJson: String) {
        // The event goes either live or to the queue, never both.
        val bridge = BridgeService.instanceOrNull()
        if (bridge != null) {
            bridge.emit(webAppId, event, payloadJson)
        } else {
            // The service is not running: queue the event in the repository.
            DeftApp.instance.repository.enqueueEvent(webAppId, event, payloadJson)
        }
    }

    /**
     * Falls back from the provider's display name to the URI's last path segment, then to an empty
     * string. A failing query or an empty cursor also falls back.
     */
    internal fun displayName(context: Context, uri: Uri): String =
        runCatching {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: ""
}
