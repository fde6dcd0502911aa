/*
 * Debug broadcast receiver that, on a background coroutine, grants each listed workspace app
 * consent to every capability its manifest declares, then optionally overwrites the home canvas
 * index.html from a file under filesDir. When neither extra is given it only refreshes the canvas.
 */
package app.deft.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.deft.DeftApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Debug bootstrap: registers the given workspace apps with their full declared
 * capabilities and optionally writes the home canvas markup from a file.
 *
 * `--es slugs <comma> [--es canvas <path under filesDir>]`
 */
class DebugWidgetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields an empty list, and blank entries are dropped, so "a,,b" gives [a,
        // b].
        val slugs = intent.getStringExtra("slugs")
            ?.split(',')
            ?.filter { it.isNotBlank() }
            .orEmpty()
        val canvasAsset = intent.getStringExtra("canvas") // path under filesDir
        // goAsync keeps the broadcast pending while the coroutine works, and finish must run once
        // on every path.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val app = DeftApp.instance
                for (slug in slugs) {
                    val requested = app.myApps.readManifest(slug).capabilities
                    // Grant the app's entire declared surface.
                    val row = app.repository.applyWorkspaceConsent(slug, requested, requested)
                    Log.i("DebugWidget", "registered ${slug} as ${row.id} origin ${row.origin}")
                }
                if (canvasAsset != null) {
                    val canvasFile = underFilesDir(context, canvasAsset)
                    requireNotNull(canvasFile) { "canvas path is not under filesDir: $canvasAsset" }
                    val markup = canvasFile.readText()
                    app.homeCanvas.write("index.html", markup)
                    Log.i("DebugWidget", "canvas written from $canvasAsset")
                }
                if (slugs.isEmpty() && canvasAsset == null) {
                    app.homeCanvas.refresh()
                }
            } catch (t: Throwable) {
                // The first exception, including a rejected canvas path, stops the remaining work
                // and is only logged.
                Log.e("DebugWidget", "failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * Canonicalizing resolves ".." and symlinks before the segment-wise prefix check, so "../x"
     * returns null.
     */
    private fun underFilesDir(context: Context, name: String): File? {
        val base = context.filesDir.canonicalFile
        val file = File(base, name).canonicalFile
        return if (file.toPath().startsWith(base.toPath())) file else null
    }
}
