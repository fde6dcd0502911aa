package app.deft.bridge.modules

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgePicks
import app.deft.bridge.BridgeRequest
import app.deft.bridge.IntentReply
import app.deft.bridge.IntentSpec
import app.deft.bridge.OsPermissions
import app.deft.bridge.jsonArg
import app.deft.roles.RoleComponents
import app.deft.share.ShareInbox
import app.deft.ui.intents.IntentResultActivity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Launch vetted external activities on a web app's behalf.
 *
 * `intents.open` views a URL whose scheme is in [ALLOWED_SCHEMES];
 * `intents.start` launches an [IntentSpec] and returns at once, while
 * `intents.startForResult` launches it and waits for the reply;
 * `intents.share` sends text and files to another app; and
 * `intents.readShare` returns a file another app shared to Deft.
 */

internal class IntentsModule(private val context: Context) : BridgeModule {
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (request.method == "intents.readShare") return readShare(request)
        if (request.method == "intents.share") return share(request)
        // Three-way switch: false is `start`, true is `startForResult`, null is `open`. Unknown
        // methods return here.
        val answer = when (request.method) {
            "intents.start" -> false
            "intents.startForResult" -> true
            "intents.open" -> null
            else -> return BridgeOutcome.Err("unsupported", request.method)
        }
        if (answer == null) {
            val url = jsonArg(request.args, "url")
                ?: return BridgeOutcome.Err("invalid_args", "url required")
            val u = Uri.parse(url)
            val scheme = u.scheme?.lowercase()
                ?: return BridgeOutcome.Err("invalid_args", "invalid url")
            if (scheme !in ALLOWED_SCHEMES) {
                return BridgeOutcome.Err("invalid_args", "scheme not allowed")
            }
            // Route through the ACTION_VIEW dispatcher.
            val uriIntent = Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(
                RoleComponents.excludeSelf(context, Intent.createChooser(uriIntent, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)),
            )
            // `open` is fire-and-forget: return Ok without waiting for the
            // launched app.
            return BridgeOutcome.Ok()
        }
        val spec = IntentSpec.parse(request.args).getOrElse {
            return BridgeOutcome.Err("invalid_args", it.message ?: "invalid intent")
        }

        // Camera captures need the CAMERA grant when the manifest requests it,
        // and an installed app that can handle them.
        val target = toIntent(spec)
        if (
            target.action == MediaStore.ACTION_IMAGE_CAPTURE ||
            target.action == MediaStore.ACTION_VIDEO_CAPTURE
        ) {
            // When the manifest requests CAMERA but it is not granted, Android refuses capture
            // intents with a SecurityException. Without the declaration, capture intents need no
            // grant, so the check is skipped.
            if (cameraDeclared) {
                OsPermissions.ensure(
                    context,
                    request.webAppId,
                    request.background,
                    listOf(Manifest.permission.CAMERA),
                    CAMERA_MISSING,
                )?.let { return it }
            }
            // Checked before launch so the caller gets an `unsupported` error when nothing
            // resolves the capture intent.
            cameraAppRefusal {
                context.packageManager.resolveActivity(target, PackageManager.MATCH_DEFAULT_ONLY) != null
            }?.let { return it }
        }

        if (!answer) {
            context.startActivity(
                RoleComponents.excludeSelf(
                    context,
                    Intent.createChooser(target, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ),
            )
            return BridgeOutcome.Ok()
        }

        // The reply is registered under this id before IntentResultActivity is started with the
        // same id.
        val requestId = UUID.randomUUID().toString()
        val reply = BridgePicks.registerIntent(requestId)
        context.startActivity(
            Intent(context, IntentResultActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("requestId", requestId)
                .putExtra("webAppId", request.webAppId)
                .putExtra("target", target),
        )
        // `finally` drops the pending registration however the wait ends:
        // answered, timed out or cancelled.
        val outcome = try {
            // 600_000 ms is 10 minutes, matching the error below. withTimeoutOrNull yields null on
            // timeout, and cancellation of the caller still passes through the finally.
            withTimeoutOrNull(600_000L) { reply.await() }
        } finally {
            BridgePicks.forget(requestId)
        }
        if (outcome == null) {
            return BridgeOutcome.Err("cancelled", "No answer after 10 minutes")
        }
        return intentOutcome(outcome)
    }

    /** Whether this app's manifest requests the `CAMERA` permission. */
    private val cameraDeclared: Boolean by lazy {
        // Evaluated once per module. requestedPermissions is null when the manifest requests none,
        // which counts as not declared.
        context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            ?.contains(Manifest.permission.CAMERA) == true
    }

    private fun toIntent(spec: IntentSpec.Spec): Intent {
        val uri = spec.data?.let { Uri.parse(it) }
        return Intent(spec.androidAction).apply {
            // Intent.setData clears the type and setType clears the data, so when both are present
            // they must be set together through setDataAndType.
            if (uri != null && spec.type != null) {
                setDataAndType(uri, spec.type)
            } else if (uri != null) {
                setData(uri)
            } else if (spec.type != null) {
                setType(spec.type)
            }
            for ((key, value) in spec.extras) {
                putExtra(key, value)
            }
        }
    }

    /**
     * Return a file another app shared to Deft (`intents.readShare`).
     *
     * The file is looked up by id for the calling web app and can be read
     * once; it comes back as its mime type and base64 content.
     */
    private fun readShare(request: BridgeRequest): BridgeOutcome {
        val id = jsonArg(request.args, "id")
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        // Unknown, expired and already-read ids all give null and the same error. A successful
        // take uses up the entry.
        val taken = ShareInbox.forFilesDir(context.filesDir)
            .take(request.webAppId, id, System.currentTimeMillis())
            ?: return BridgeOutcome.Err("invalid_args", "unknown, expired or already read")
        val (bytes, mime) = taken
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("mime", mime)
                // NO_WRAP keeps the base64 on one line.
                put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            },
        )
    }

    /**
     * Send text and files to another app (`intents.share`).
     *
     * `text` and `url` are joined into the shared text and `title` becomes the
     * subject and the chooser title. Each entry of `files`
     * ({ name, mime, base64 }) is written into a fresh directory under
     * `cacheDir/shareout` and exposed through the app's `.files`
     * [FileProvider] authority. Every call stages into its own directory, so
     * directories older than an hour are swept on the next share.
     *
     * Every file is checked and staged before the chooser opens.
     */
    private fun share(request: BridgeRequest): BridgeOutcome {
        val title = jsonArg(request.args, "title")
        // Blank parts are dropped. Text "Hi" with a blank url shares just "Hi".
        val text = listOfNotNull(jsonArg(request.args, "text"), jsonArg(request.args, "url"))
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // A missing or non-array `files` counts as no files.
        val files = (request.args["files"] as? JsonArray) ?: emptyList()
        if (text.isBlank() && files.isEmpty()) {
            return BridgeOutcome.Err("invalid_args", "nothing to share")
        }
        // The new directory is created before the sweep and excluded from it. It is made even when
        // only text is shared.
        val dir = File(context.cacheDir, "shareout/${UUID.randomUUID()}").apply { mkdirs() }
        File(context.cacheDir, "shareout").listFiles()
            ?.filter { it != dir && System.currentTimeMillis() - it.lastModified() > SHARE_RETENTION_MILLIS }
            ?.forEach { it.deleteRecursively() }
        val uris = ArrayList<Uri>()
        val mimes = LinkedHashSet<String>()
        // Files are written as they pass their checks. If a later file fails, the earlier ones
        // stay in dir until the hourly sweep.
        for ((index, element) in files.withIndex()) {
            val file = element as? JsonObject
                ?: return BridgeOutcome.Err("invalid_args", "files must be objects")
            val base64 = (file["base64"] as? JsonPrimitive)?.contentOrNull
                ?: return BridgeOutcome.Err("invalid_args", "file $index has no base64")
            val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
                ?: return BridgeOutcome.Err("invalid_args", "file $index is not valid base64")
            // The limit applies to decoded bytes: 5 * 1024 * 1024 = 5,242,880.
            if (bytes.size > MAX_SHARE_FILE) {
                return BridgeOutcome.Err("invalid_args", "file $index is too large")
            }
            // Anything outside letters, digits, dot, underscore and hyphen becomes '_', so "../a
            // b.png" turns into ".._a_b.png" and cannot leave the staging directory. Only an empty
            // name is still blank after this, and it falls back to "file-N".
            val name = ((file["name"] as? JsonPrimitive)?.contentOrNull ?: "file-$index")
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .take(80)
                .ifBlank { "file-$index" }
            // Only lowercase type/subtype is accepted, so "Image/PNG" falls back to
            // application/octet-stream.
            val mime = (file["mime"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.matches(Regex("^[a-z0-9.+-]+/[a-z0-9.+*-]+$")) }
                ?: "application/octet-stream"
            // The index prefix keeps equal names apart: two "a.png" entries become "0-a.png" and
            // "1-a.png".
            val out = File(dir, "$index-$name")
            out.writeBytes(bytes)
            uris.add(FileProvider.getUriForFile(context, "${context.packageName}.files", out))
            mimes.add(mime)
        }
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
            type = when {
                uris.isEmpty() -> "text/plain"
                mimes.size == 1 -> mimes.first()
                mimes.map { it.substringBefore('/') }.toSet().size == 1 ->
                    mimes.first().substringBefore('/') + "/*"
                else -> "*/*"
            }
            if (text.isNotBlank()) {
                putExtra(Intent.EXTRA_TEXT, text)
            }
            title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            when (uris.size) {
                0 -> Unit
                1 -> putExtra(Intent.EXTRA_STREAM, uris[0])
                else -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            if (uris.isNotEmpty()) {
                // ClipData carries the read grant for every staged file.
                clipData = ClipData.newRawUri(null, uris[0]).apply {
                    uris.drop(1).forEach { addItem(ClipData.Item(it)) }
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        context.startActivity(
            Intent.createChooser(intent, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        return BridgeOutcome.Ok()
    }

    companion object {
        // Schemes `intents.open` may hand to ACTION_VIEW.
        private val ALLOWED_SCHEMES = setOf("http", "https", "mailto", "geo", "tel", "sms")

        /**
         * Turns an intent reply into the bridge result: its error if it has
         * one, otherwise `resultCode`, the optional `data` and the received
         * `items` (id, name, mime, size).
         */
        internal fun intentOutcome(reply: IntentReply): BridgeOutcome {
            // An error reply wins: its data and items are not returned.
            reply.error?.let { return it }
            return BridgeOutcome.Ok(buildJsonObject {
                // resultCode is only ever "ok" or "cancelled".
                put("resultCode", if (reply.ok) "ok" else "cancelled")
                reply.text?.let { put("data", it) }
                putJsonArray("items") {
                    for (item in reply.items) add(buildJsonObject {
                        put("id", item.id)
                        put("name", item.name)
                        put("mime", item.mime)
                        put("size", item.size)
                    })
                }
            })
        }

        /** An error when no camera app can take the capture, otherwise null. */
        internal fun cameraAppRefusal(hasCameraApp: () -> Boolean): BridgeOutcome.Err? =
            if (hasCameraApp()) null
            else BridgeOutcome.Err("unsupported", "No camera app is installed on this phone")

        /** Message for the camera permission request. */
        const val CAMERA_MISSING = "Allow the camera for Deft"

        // Largest file `intents.share` accepts, in bytes.
        private const val MAX_SHARE_FILE = 5 * 1024 * 1024
        // Age after which a staged share directory is swept.
        private const val SHARE_RETENTION_MILLIS = 60L * 60 * 1000
    }
}
