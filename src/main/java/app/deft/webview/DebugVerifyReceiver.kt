package app.deft.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.deft.workspace.BundledApps
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Debug driver for [AppVerifier.verify]: runs the verifier over a bundled app
 * (`--es id <id>`) or a directory under `filesDir` (`--es dir <name>`) and logs
 * a RESULT line under the `DebugVerify` tag.
 */
class DebugVerifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") // bundled app id
        val dirName = intent.getStringExtra("dir") // directory under filesDir
        // A dir extra wins over id. With neither extra, the broadcast is ignored.
        val dir = when {
            // A name that resolves outside filesDir drops the broadcast silently.
            dirName != null -> underFilesDir(context, dirName) ?: return
            id != null -> BundledApps.dir(context, id)
            else -> return
        }
        // With both extras, id still names the slug used for the origin and the log.
        val slug = id ?: dirName ?: return
        // finish() runs in finally, so the broadcast completes even when verification throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val origin = BundledApps.origin(slug)
                val result = AppVerifier.verify(context, slug, dir, "./index.html", origin)
                Log.i("DebugVerify", "RESULT $slug\n$result")
            } catch (t: Throwable) {
                Log.e("DebugVerify", "failed $slug", t)
            } finally {
                pending.finish()
            }
        }
    }

    private fun underFilesDir(context: Context, name: String): File? {
        val base = context.filesDir.canonicalFile
        // Canonicalizing first resolves .. and symlinks, so an escaping name yields null.
        val file = File(base, name).canonicalFile
        return if (file.toPath().startsWith(base.toPath())) file else null
    }
}
