package app.deft.ui.intents

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgePicks
import app.deft.bridge.IntentReply
import app.deft.roles.RoleComponents
import app.deft.share.InboxDelivery
import app.deft.share.ShareInbox
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs a bridge-level Android intent and turns its activity result into the call's reply.
 *
 * The intent is shown through the system chooser, with Deft's own entry removed so that
 * Deft cannot be picked to handle its own request.
 */
class IntentResultActivity : ComponentActivity() {

    /**
     * Registered as a field so the registration happens before the activity starts, which the
     * Activity Result API requires.
     */
    private val launch = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        val webAppId = intent.getStringExtra(EXTRA_WEB_APP_ID).orEmpty()
        val returned = result.data
        lifecycleScope.launch {
            // Copying what the other app handed back is done off the main thread.
            val reply = withContext(Dispatchers.IO) {
                // Anything other than RESULT_OK, such as the user backing out, is a failed reply
                // with no error attached, which keeps it apart from the failures below that carry
                // a reason.
                if (result.resultCode == RESULT_OK) {
                    collect(returned, webAppId)
                } else {
                    IntentReply(ok = false, text = null, items = emptyList())
                }
            }
            BridgePicks.completeIntent(requestId, reply)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance has already launched its intent.
        if (savedInstanceState != null) return

        val target = IntentCompat.getParcelableExtra(intent, EXTRA_TARGET, Intent::class.java)
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        if (target == null) {
            fail(requestId, BridgeOutcome.Err("invalid_args", "no intent"))
            return
        }
        try {
            // Deliberately the chooser, not a bare startActivity: several apps may be able to
            // handle the intent, and the user picks which one.
            val chooser = Intent.createChooser(target, null)

            // Only Deft's own entry leaves the chooser.
            val exclude = RoleComponents.excludeSelf(this, chooser)
            launch.launch(exclude)
        } catch (e: SecurityException) {
            // A handler exists but declines to be opened for us.
            Log.w(TAG, "intent launch refused", e)
            fail(
                requestId,
                BridgeOutcome.Err("os_permission_missing", "Android would not open this for Deft"),
            )
        } catch (e: ActivityNotFoundException) {
            // The phone has nothing on it to do the work.
            Log.w(TAG, "no activity for intent", e)
            fail(requestId, BridgeOutcome.Err("unsupported", "No app on this phone can do this"))
        }
    }

    /**
     * Every failure path both answers the caller and closes the activity.
     */
    private fun fail(requestId: String, error: BridgeOutcome.Err) {
        BridgePicks.completeIntent(requestId, IntentReply(ok = false, text = null, items = emptyList(), error = error))
        finish()
    }

    /**
     * Reads whatever the app handed back and copies it into the inbox before the caller
     * hears an answer.
     *
     * Only what is kept comes back; an empty reply is an answer, distinct from a failure.
     */
    internal fun collect(returned: Intent?, webAppId: String): IntentReply {
        if (returned == null) return IntentReply(ok = true, text = null, items = emptyList())
        return try {
            // Per-URI failures are caught inside, so what reaches this catch comes mainly from
            // opening the inbox or storing the thumbnail.
            collectItems(returned, webAppId)
        } catch (e: Exception) {
            // Reported as a failure with a reason, not as the user declining.
            Log.w(TAG, "could not keep the returned items", e)
            IntentReply(
                ok = false,
                text = null,
                items = emptyList(),
                error = BridgeOutcome.Err("unsupported", "Could not keep what the app returned"),
            )
        }
    }

    private fun collectItems(returned: Intent, webAppId: String): IntentReply {
        val inbox = ShareInbox.forFilesDir(filesDir)
        // Taken once, so every item from this reply gets the same timestamp.
        val now = System.currentTimeMillis()
        val items = mutableListOf<ShareInbox.Item>()

        // The same URI can arrive both as data and in clipData, so duplicates are dropped before
        // the cap; at most the first 10 distinct URIs are copied.
        val uris = buildList {
            returned.data?.let { add(it) }
            returned.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let(::add)
            }
        }.distinct().take(10)

        for (uri in uris) {
            // URIs refused here are skipped silently rather than failing the whole reply.
            if (!InboxDelivery.accepts(this, uri)) continue
            // Each URI is copied on its own, so one that cannot be opened or read is skipped while
            // the rest are kept. A null stream also yields no item.
            val item = runCatching {
                contentResolver.openInputStream(uri)?.use { input ->
                    inbox.store(
                        webAppId,
                        displayName(uri),
                        contentResolver.getType(uri) ?: "application/octet-stream",
                        input,
                        now,
                    )
                }
            }.getOrNull()
            if (item != null) items += item
        }

        // A camera may return only a thumbnail bitmap in the `data` extra instead of a file.
        if (items.isEmpty()) {
            val thumb = returned.extras?.get("data") as? Bitmap
            if (thumb != null) {
                // Quality 90 on the 0 to 100 scale.
                val jpeg = ByteArrayOutputStream().also { out ->
                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }.toByteArray()
                inbox.store(webAppId, "photo.jpg", "image/jpeg", jpeg.inputStream(), now)?.let { items += it }
            }
        }

        // A returned URI that is not a content or file URI is passed back as text.
        val link = returned.data
            ?.takeIf { it.scheme != "content" && it.scheme != "file" }
            ?.toString()

        // The link comes only from data, not clipData, and is sent alongside any kept items. When
        // data is absent or is a content or file URI, text is null.
        return IntentReply(ok = true, text = link, items = items)
    }

    /** The name the provider gives the file, falling back to the URI's last path segment. */
    private fun displayName(uri: Uri): String {
        val fromProvider = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        return fromProvider ?: uri.lastPathSegment.orEmpty()
    }

    companion object {
        private const val TAG = "IntentResult"
        const val EXTRA_TARGET = "target"
        const val EXTRA_REQUEST_ID = "requestId"
        /** The web app the returned items are stored for. */
        const val EXTRA_WEB_APP_ID = "webAppId"
    }
}
