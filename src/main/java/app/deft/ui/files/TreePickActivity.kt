package app.deft.ui.files

import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.deft.DeftApp
import app.deft.bridge.BridgePicks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the system directory picker for a webapp's files tree root. The
 * picked tree URI is persisted to the webapp's row and the pick request is
 * completed with it.
 */
class TreePickActivity : ComponentActivity() {

    /**
     * Registered as a property so it exists before the activity starts, as the result API
     * requires. The callback reads its ids from the launching intent's extras.
     */
    private val pickTree = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        val webAppId = intent.getStringExtra(EXTRA_WEB_APP_ID).orEmpty()
        // A blank webapp id completes with null even when a tree was picked. That way the pick
        // request is never left pending.
        if (uri == null || webAppId.isBlank()) {
            // Cancelled or no webapp: complete with null.
            BridgePicks.completeTree(requestId, null)
            finish()
            return@registerForActivityResult
        }
        // Persist read+write access to the picked tree.
        val flags =
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Taking persistable access before storing the URI keeps the saved root usable after the
        // app restarts.
        contentResolver.takePersistableUriPermission(uri, flags)

        // Completion and finish run only after the row is written. A caller reacting to the result
        // therefore sees the new root stored.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                DeftApp.instance.repository.setFilesTreeUri(webAppId, uri.toString())
            }
            BridgePicks.completeTree(requestId, uri.toString())
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val initial: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_INITIAL_URI, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(EXTRA_INITIAL_URI)
        }
        // A null initial URI lets the picker open at its default location.
        if (savedInstanceState == null) pickTree.launch(initial)
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_INITIAL_URI = "initialUri"
    }
}
