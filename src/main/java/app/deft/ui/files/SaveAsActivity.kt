package app.deft.ui.files

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.deft.bridge.BridgePicks
import java.io.File

/**
 * System-picker host for "save as". Presents ACTION_CREATE_DOCUMENT and, on a chosen
 * location, streams the staged file to it, then deletes the staged file. Cancel reports
 * null — a cancel is not an error.
 */
class SaveAsActivity : ComponentActivity() {
    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_NAME = "name"
        const val EXTRA_PATH = "path"
    }

    private val create =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            val id = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
            val path = intent.getStringExtra(EXTRA_PATH)
            val staged = path?.let(::File)
            var ok = false
            // Confine the read side to the staging dir: a forged extra must not let us
            // `copyTo` an arbitrary readable file into a user-chosen URI.
            if (uri != null && staged != null && staged.isFile &&
                staged.canonicalPath.startsWith(stagingRoot() + File.separator)
            ) {
                // Any exception while opening or copying leaves ok false, so it is reported as a
                // failed save.
                ok =
                    runCatching {
                        // Mode "wt" truncates an existing target, so a shorter file leaves none of
                        // the old bytes behind.
                        contentResolver.openOutputStream(uri, "wt")?.use { out ->
                            staged.inputStream().use { it.copyTo(out) }
                        }
                        true
                    }.getOrDefault(false)
            }
            // The staged file is removed on success, failure and cancel alike.
            staged?.takeIf { it.canonicalPath.startsWith(stagingRoot() + File.separator) }?.delete()
            // Only a finished copy reports the URI; cancel and failure both report null.
            BridgePicks.completeSave(id, if (ok) uri?.toString() else null)
            finish()
        }

    /** Canonical `<cacheDir>/saveas` — the dir staged saves are read from. */
    private fun stagingRoot(): String = File(cacheDir, "saveas").canonicalPath

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the registered callback still receives the pending result, so launching
        // again would open a second picker.
        if (savedInstanceState == null) {
            create.launch(intent.getStringExtra(EXTRA_NAME) ?: "download")
        }
    }
}
