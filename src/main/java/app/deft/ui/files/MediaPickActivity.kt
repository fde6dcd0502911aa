package app.deft.ui.files

import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.deft.bridge.BridgePicks

/**
 * System-picker host for media picks. On result it reports the picked URI and its MIME
 * type back to [BridgePicks] keyed by the request id it was given; a cancel reports nulls.
 */
class MediaPickActivity : ComponentActivity() {
    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_MIME = "mime"
    }

    private val pick =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val id = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
            if (uri == null) {
                BridgePicks.completeMedia(id, null, null)
            } else {
                // The provider's reported type wins; guessing from the file extension happens only
                // when the provider returns null.
                val mime = contentResolver.getType(uri) ?: guessMime(uri)
                BridgePicks.completeMedia(id, uri.toString(), mime)
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a MIME extra the picker offers images only.
        if (savedInstanceState == null) pick.launch(intent.getStringExtra(EXTRA_MIME) ?: "image/*")
    }

    private fun guessMime(uri: Uri): String {
        // For example, "photo.JPG" yields "jpg", which maps to "image/jpeg"; a segment with no dot
        // yields an empty extension.
        val ext = uri.lastPathSegment?.substringAfterLast('.', "").orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
            ?: "application/octet-stream"
    }
}
