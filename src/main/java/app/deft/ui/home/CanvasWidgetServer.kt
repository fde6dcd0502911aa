package app.deft.ui.home

import android.net.Uri
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import app.deft.DeftApp
import app.deft.background.BackgroundRunner
import app.deft.data.InstalledWebApp
import app.deft.registry.DeftWidget
import app.deft.webview.CspPolicy
import app.deft.webview.LocalOriginPathHandler
import app.deft.webview.WebViewFinding
import app.deft.workspace.DepStore
import app.deft.workspace.OverlayStore

import java.io.ByteArrayInputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Serves a home canvas: the canvas files, the widget files of each placed
 * app under that app's own origin, and the widget index. Also answers the
 * stale checks, policy and findings for the placed widgets of [store].
 */
class CanvasWidgetServer(private val store: HomeCanvasStore) {

    /**
     * One placed widget's resolved serving state: the app, its declared
     * widget, where its files are, and how those files are guarded.
     */
    private class Frame(
        val app: InstalledWebApp,
        val widget: DeftWidget,
        val dir: File,
        val policy: CspPolicy,
        /** Setup needs the repository reports for this app. */
        val needs: List<String>,
    )

    /**
     * Built state for one store revision. The signature is the index JSON, so any change in placed
     * apps, widgets or setup needs shows up as a differing signature.
     */
    private class State(
        val revision: Int,
        val signature: String,
        val canvas: WebViewAssetLoader,
        /** One loader per [Frame]. */
        val apps: List<WebViewAssetLoader>,
        val index: String,
        /** App id → served app, for the apps that have setup needs. */
        val setup: Map<String, InstalledWebApp>,
    )

    /**
     * Null until the first intercept builds it. Until then, setupIds and setupApp report nothing
     * and staleSignature reports false.
     */
    private var state: State? = null

    /** The state for the store's current revision, rebuilt when the revision changed. */
    @Synchronized
    private fun current(): State {
        val revision = store.revision.value
        // Reuse while the revision is unchanged. Repository or file changes that don't bump the
        // revision are only seen through staleSignature and fileStamps.
        state?.takeIf { it.revision == revision }?.let { return it }
        // A failure to resolve the placed widgets serves an empty canvas.
        val frames = runCatching { runBlocking { frames() } }.getOrElse { emptyList() }
        val app = DeftApp.instance
        // Must name the same origin as CANVAS_HOST and the frameAncestors entry below, or index
        // routing and framing would disagree.
        val canvasHost = LocalOriginPathHandler.hostOfOrigin("https://home.app.deft.internal")
        val sig = signature(frames)
        val next = State(
            revision = revision,
            signature = sig,
            canvas = LocalOriginPathHandler.loader(
                store.dir(),
                host = canvasHost,
                policy = CspPolicy(
                    flags = CspPolicy.OFFLINE.flags,
                    frameOrigins = frames.map { it.app.origin },
                ),
            ),
            apps = frames.map { frame ->
                LocalOriginPathHandler.loader(
                    frame.dir,
                    host = LocalOriginPathHandler.hostOfOrigin(frame.app.origin),
                    policy = frame.policy.copy(frameAncestors = listOf("https://home.app.deft.internal")),
                    overlay = OverlayStore.dir(app, frame.app.id),
                    depStore = DepStore.root(app),
                )
            },
            index = indexOf(frames),
            setup = frames.filter { it.needs.isNotEmpty() }.associate { it.app.id to it.app },
        )
        state = next
        return next
    }

    /**
     * Serves the widget index, then the canvas files, then each placed app's
     * widget files. Null when nothing matches or serving fails.
     */
    fun intercept(uri: Uri): WebResourceResponse? = try {
        val current = current()
        // Checked before the loaders so that a file at this path in the canvas directory never
        // shadows the generated index.
        if (uri.host == CANVAS_HOST && uri.encodedPath == "/_deft/v1/widgets.json") {
            index(current)
        } else {
            // Canvas first, then apps in frame order. The first loader that answers wins.
            current.canvas.shouldInterceptRequest(uri)
                ?: current.apps.firstNotNullOfOrNull { it.shouldInterceptRequest(uri) }
        }
    } catch (_: Exception) {
        // Any failure in building state or serving is answered as no match.
        null
    }

    private fun index(current: State): WebResourceResponse =
        WebResourceResponse(
            "application/json",
            "utf-8",
            200,
            "OK",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(current.index.toByteArray(Charsets.UTF_8)),
        )

    /** A stamp over each placed widget's files and overlay, keyed by the app's origin. */
    suspend fun fileStamps(): Map<String, Long> {
        val app = DeftApp.instance
        val frames = frames()
        return withContext(Dispatchers.IO) {
            frames.associate {
                // The overlay is stamped along with the serving files, so overlay edits change the
                // stamp. Roots that are not directories are skipped.
                val roots = listOfNotNull(it.dir, OverlayStore.dir(app, it.app.id)).filter(File::isDirectory)
                it.app.origin to CanvasWidgets.stamp(
                    roots.flatMap { root ->
                        root.walkTopDown().maxDepth(8).filter(File::isFile).take(3000).toList()
                    },
                )
            }
        }
    }

    /** Whether the widget index changed since the served state was built. */
    suspend fun staleSignature(): Boolean {
        val cur = state ?: return false
        // Rebuilds the frames and compares them with the signature of the built state.
        return signature(frames()) != cur.signature
    }

    /** Ids of the served apps that have setup needs. */
    fun setupIds(): Set<String> = state?.setup?.keys ?: emptySet()

    /** The served app with setup needs for [id], if any. */
    fun setupApp(id: String): InstalledWebApp? = state?.setup?.get(id)

    /** The apps of the placed widgets that can be served. */
    suspend fun widgetApps(): List<InstalledWebApp> = frames().map { it.app }

    /** The canvas page's policy: offline flags, framing each placed widget's origin. */
    suspend fun canvasPolicy(): CspPolicy {
        val flags = CspPolicy.OFFLINE.flags
        return CspPolicy(flags = flags, frameOrigins = frames().map { it.app.origin })
    }

    /**
     * What this page's placements show, from the installed apps, their
     * declared widgets, and each widget's setup needs and special capabilities.
     */
    suspend fun findings(): List<WebViewFinding> {
        val installed = installed()
        val known = installed.map { (row) -> row.id }.toSet()
        val declared = installed.mapNotNull { (row, widget) ->
            widget?.let { row.id to it }
        }.toMap()
        val repo = DeftApp.instance.repository
        // Read once per app, off the main thread; a failing app reports nothing.
        val setup = withContext(Dispatchers.IO) {
            installed
                .mapNotNull { (row, widget) ->
                    widget ?: return@mapNotNull null
                    // A failing app counts as having no setup needs, so it does not fail the whole
                    // findings list.
                    val needs = runCatching { repo.widgetSetupNeeds(row) }.getOrDefault(emptyList())
                    if (needs.isEmpty()) null else row.id to needs
                }
                .toMap()
        }
        val special = withContext(Dispatchers.IO) {
            installed
                .mapNotNull { (row, widget) ->
                    widget ?: return@mapNotNull null
                    val caps = runCatching { repo.widgetSpecialCaps(row) }.getOrDefault(emptyList())
                    if (caps.isEmpty()) null else row.id to caps
                }
                .toMap()
        }
        return CanvasWidgets.findings(store.placedWidgets.value, known, declared, setup, special)
    }

    /** One query, used by both serving and staleness — they must agree. */
    private suspend fun frames(): List<Frame> {
        // Nothing placed: skip registration and the repository reads.
        val placed = store.placedWidgets.value.mapTo(HashSet()) { it.app }
        if (placed.isEmpty()) return emptyList()
        val repo = DeftApp.instance.repository
        // Register placed workspace apps that are not installed yet.
        registerPlacedApps()
        return installed().mapNotNull { (row, widget) ->
            if (widget == null || row.id !in placed) return@mapNotNull null
            // Apps without a serving directory are left off the canvas.
            val dir = BackgroundRunner.servingDir(row) ?: return@mapNotNull null
            val needs = withContext(Dispatchers.IO) {
                // A failing read counts as no setup needs rather than dropping the frame.
                runCatching { repo.widgetSetupNeeds(row) }.getOrDefault(emptyList())
            }
            Frame(row, widget, dir, repo.cspPolicyFor(row), needs)
        }
    }

    /** Registers the placed workspace apps that are not installed yet, off the main thread. */
    private suspend fun registerPlacedApps(): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val app = DeftApp.instance
                val repo = app.repository
                // Already registered ids are passed so that only missing workspace apps get
                // registered.
                val known = repo.allApps().mapTo(HashSet()) { it.id }
                CanvasWidgets.slugsToRegister(store.placedWidgets.value, known) { app.myApps.hasProject(it) }
                    .forEach { slug ->
                        // per-app isolation: one bad widget must not block the rest
                        runCatching { repo.ensureWorkspaceApp(slug) }
                    }
            }
        }

    private fun indexOf(frames: List<Frame>): String =
        CanvasWidgets.indexJson(
            frames.map { it.app to it.widget },
            frames.associate { it.app.id to it.needs },
        )

    /**
     * Same function as the index, so serving and staleness cannot disagree.
     */
    private fun signature(frames: List<Frame>): String = indexOf(frames)

    /** Installed apps, each paired with its declared widget. */
    private suspend fun installed(): List<Pair<InstalledWebApp, DeftWidget?>> =
        withContext(Dispatchers.IO) {
            val repo = DeftApp.instance.repository
            repo.allApps().map { it to repo.widgetFor(it) }
        }

    private companion object {
        /** Host of the canvas page's origin. */
        val CANVAS_HOST: String = LocalOriginPathHandler.hostOfOrigin("https://home.app.deft.internal")
    }
}
