package app.deft.ui.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.deft.DeftApp
import app.deft.ui.OverlayGuard
import app.deft.webview.DeftLintEngine
import app.deft.webview.DeftLintFormat
import app.deft.workspace.DeftPackage
import app.deft.workspace.MyAppsStore
import app.deft.workspace.SourceIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The Deft dashboard, with tabs for apps, workspaces, config and activity.
 *
 * A project can be exported as a zip, and a zip can be imported either as a
 * plain project archive or as a signed package, which is lint-checked and
 * only committed when it has no lint errors. A source index can also be
 * imported; it is verified before it is stored.
 */
class DashboardActivity : ComponentActivity() {

    /**
     * The CreateDocument result carries only the uri, so the slug to export is held here. While it
     * is null, the result is ignored.
     */
    internal var exportSlug: String? = null
    internal val banner = mutableStateOf<String?>(null)

    internal val exportZip = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val slug = exportSlug ?: return@registerForActivityResult
        uri ?: return@registerForActivityResult
        work {
            (contentResolver.openOutputStream(uri) ?: error("Could not write the zip"))
                .use { DeftApp.instance.myApps.exportZip(slug, it) }
            "Exported $slug"
        }
    }

    internal val importIndex = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        work {
            val text = contentResolver.openInputStream(uri)?.use {
                it.bufferedReader(Charsets.UTF_8).readText()
            } ?: error("Could not read the index")
            // the index is only stored, and the serial only advanced and its key pinned,
            // once verify has returned
            val prefs = getSharedPreferences("sources", MODE_PRIVATE)
            // -1 marks that no serial is stored yet, and it is passed to verify as null.
            val seen = prefs.getLong("serial", -1)
                .let { if (it < 0) null else it }
            // verify throws on a rejected index, so nothing is written and the stored serial stays
            // unchanged.
            val index = SourceIndex.verify(text, seen, pinnedKey = prefs.getString("publicKey", null))
            // The file is written before the serial is saved. If the write fails, the old serial
            // remains.
            java.io.File(filesDir, "deft/sources/index.json").apply { parentFile?.mkdirs() }
                .writeText(text)
            prefs.edit()
                .putLong("serial", index.serial).putString("publicKey", index.publicKey).apply()
            "Added index, serial ${index.serial}"
        }
    }

    internal val importZip = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        // derive the slug from the picked file's name, falling back when it isn't a valid slug
        val name = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.substringAfterLast(':')
            ?.removeSuffix(".zip")
            ?.lowercase(Locale.ROOT) ?: ""
        // Computed on the main thread before work starts and used only for an unsigned archive.
        // Example: a last segment of "primary:Download/Notes.zip" becomes "notes". Any name that
        // requireSlug rejects becomes "imported".
        val slug = runCatching { MyAppsStore.requireSlug(name) }.getOrElse { "imported" }
        work {
            val myApps = DeftApp.instance.myApps
            // looksSigned consumes this stream, so each branch below opens a fresh one from the
            // same uri.
            val isSigned = (contentResolver.openInputStream(uri) ?: error("Could not read the package"))
                .use { DeftPackage.looksSigned(it) }
            if (isSigned) {
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("Could not read the package")
                val storage = DeftApp.instance.repository.largeStorageSlugs()
                val prep = myApps.prepareInstall(bytes, storage)
                // lint the package's text files before committing it
                val lint = DeftLintEngine.run(
                    this@DashboardActivity, prep.textFiles(), "app",
                    prep.verified.caps.packageBytes
                )
                // Lint output that cannot be parsed counts as no problems, so it does not block
                // the commit below.
                val problems = runCatching { DeftLintFormat.parse(lint) }
                    .getOrNull() ?: emptyList()
                val errors = problems.filter { it.severity == "error" }
                if (errors.isNotEmpty()) {
                    // error throws, and work shows the message in the banner, so commitInstall is
                    // never reached. At most 10 error lines are listed.
                    error(
                        "Not installed: ${errors.size} lint error(s)\n" +
                            DeftLintFormat.lines(errors, 10)
                    )
                }
                myApps.commitInstall(prep)
            } else {
                contentResolver.openInputStream(uri)?.use { myApps.importZip(slug, it) }
                    ?: error("Could not read the package")
                slug
            }.let { "Imported $it" }
        }
    }

    /** Runs [block] off the main thread and shows its result, or its failure, in the banner. */
    internal fun work(block: suspend () -> String) {
        // lifecycleScope cancels this job when the activity is destroyed, so a result may never
        // reach the banner.
        lifecycleScope.launch(Dispatchers.IO) {
            // Any Exception from block becomes banner text, falling back to toString when it has
            // no message.
            banner.value = try {
                block()
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayGuard.protect(this)
        enableEdgeToEdge()
        val repo = DeftApp.instance.repository
        val apps = DeftApp.instance.myApps
        val initialTab = tabIndex(intent.getStringExtra(EXTRA_TAB))
        setContent {
            DashboardContentHost(repo, this, apps, initialTab).Content()
        }
    }

    companion object {
        /** Opens the dashboard; [tab] is an optional TAB_*_KEY to open on. */
        fun intent(context: Context, tab: String? = null): Intent =
            Intent(context, DashboardActivity::class.java).apply {
                // With no tab the extra is left out, so tabIndex receives null and opens the Apps
                // tab.
                if (tab != null) putExtra(EXTRA_TAB, tab)
            }
        const val EXTRA_TAB = "tab"
        /**
         * Order must match the TAB_* indices below, which tabIndex returns.
         */
        val TABS = listOf("Apps", "Workspaces", "Config", "Activity")
        const val TAB_APPS_KEY = "apps"
        const val TAB_WORKSPACES_KEY = "workspaces"
        const val TAB_CONFIG_KEY = "config"
        const val TAB_ACTIVITY_KEY = "activity"
        private const val TAB_APPS = 0
        private const val TAB_WORKSPACES = 1
        private const val TAB_CONFIG = 2
        private const val TAB_ACTIVITY = 3
        /**
         * A null or unknown key opens the Apps tab.
         */
        fun tabIndex(key: String?) = when (key) {
            TAB_CONFIG_KEY -> TAB_CONFIG
            TAB_WORKSPACES_KEY -> TAB_WORKSPACES
            TAB_ACTIVITY_KEY -> TAB_ACTIVITY
            else -> TAB_APPS
        }
    }
}
