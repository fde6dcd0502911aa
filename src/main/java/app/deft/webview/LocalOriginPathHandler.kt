/*
 * Answers WebView asset-loader requests for one app origin, turning each request path into a
 * response. handle normalises the path and routes it to one of several sources: generated theme
 * CSS and host pages, runtime files from APK assets, dependency files from the dep store, or
 * project files resolved through MergedAppTree minus the overlay's deleted set. Project HTML pages
 * are rewritten before serving: the widget script and a font preload are injected, and when a dep
 * store is present, an import map is added along with a per-page CSP. Per-instance memos are keyed
 * on file stamps, while the companion's caches are shared by every instance.
 */
package app.deft.webview

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import app.deft.registry.DeftDependency
import app.deft.registry.DeftManifestParser
import app.deft.workspace.DepStore
import app.deft.workspace.MergedAppTree
import app.deft.workspace.OverlayStore
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves a deft app under its local `https://<host>/` origin: project files
 * from the app directory, runtime files from the APK's `deft-runtime/v1/`
 * assets.
 *
 * Every response carries the CSP and `X-Content-Type-Options: nosniff`.
 */
class LocalOriginPathHandler(
    private val dir: File,
    private val policy: CspPolicy = CspPolicy(),
    private val overlay: File? = null,
    private val depStore: File? = null
) : WebViewAssetLoader.PathHandler {

    // Project files resolve through the merged tree; the deleted set is
    // applied per request.
    private val tree = MergedAppTree(dir, overlay)

    /**
     * Starts at Long.MIN_VALUE so that the first deletedNow call can never match a real stamp (0
     * or an mtime) and always loads the set.
     */
    private var deletedAt = Long.MIN_VALUE
    private var deletedPaths: Set<String> = emptySet()

    // Parsed dependency list, rebuilt only when the manifest changes — not
    // on every request.
    private var depsStamp = ""
    /**
     * Paired with depsStamp. The initial empty stamp can never equal a real "path:mtime:length"
     * stamp, so the first call always parses.
     */
    private var depsCache: List<DeftDependency> = emptyList()

    /**
     * Built once per instance. Both cached header maps and notFound reuse it; only import-map
     * pages build their own.
     */
    private val csp = CspBuilder.build(policy)
    private val cssHeaders by lazy { headerMap("no-store") }
    private val otherHeaders by lazy { headerMap("max-age=0") }

    /**
     * Returns a response for every path and never null, because any exception in routing or file
     * access becomes a 404.
     */
    override fun handle(path: String): WebResourceResponse? = try {
        var rel = path.trimStart(*charArrayOf())
        if (rel.isEmpty() || rel.endsWith("/")) rel = rel.trimEnd(*charArrayOf()) + if (rel.isEmpty()) "index.html" else "/index.html"
        // Any ".." anywhere in the path is rejected before routing, including harmless names such
        // as "a..b.js".
        if (rel.contains("..")) {
            notFound()
        } else {
            val legacy = rel.startsWith("")
            if (legacy) rel = "_deft/v1/" + rel.removePrefix("")
            when {
                // theme.css is generated in memory rather than read from assets, and a
                // cache-busting query such as "?v=3" still matches.
                rel == "_deft/v1/theme.css" || rel.startsWith("_deft/v1/theme.css?") -> {
                    val body = themeCss().let { if (legacy) legacyNames(it) else it }
                    WebResourceResponse("text/css", "utf-8", 200, "", headers("text/css"), ByteArrayInputStream(body))
                }
                // Both host pages are generated and also match when a query string follows them.
                rel == BACKGROUND_PAGE || rel.startsWith("$BACKGROUND_PAGE?") -> backgroundPage()
                rel == TOOL_PAGE || rel.startsWith("$TOOL_PAGE?") -> toolPage()
                rel.startsWith("_deft/v1/") -> {
                    // The query is stripped before lookup, so "_deft/v1/app.js?x=1" serves
                    // "app.js".
                    val name = rel.removePrefix("_deft/v1/").substringBefore('?')
                    // Only single-segment names, or ones matching FONT_FILE, reach the assets. For
                    // example, "fonts/geist.woff2" is served, while "a/b.js" and "fonts/x.ttf"
                    // give a 404.
                    val flat = name.isNotEmpty() && !name.contains("..") && !name.contains('/')
                    val body = if (flat || FONT_FILE.matches(name)) {
                        runtimeAsset(name)?.let { if (legacy) legacyNames(it, name) else it }
                    } else null
                    if (body == null) notFound() else {
                        val mime = guessMime(name)
                        WebResourceResponse(mime, "utf-8", 200, "", headers(mime), ByteArrayInputStream(body))
                    }
                }
                // Both prefixes lead to the same dependency lookup, with any query removed.
                rel.startsWith("_deft/deps/") -> serveDep(rel.removePrefix("_deft/deps/").substringBefore('?'))
                rel.startsWith("_fl/deps/") -> serveDep(rel.removePrefix("_fl/deps/").substringBefore('?'))
                rel.startsWith("_deft/") || rel.startsWith("") -> notFound()
                else -> {
                    // resolve yields null for paths that are absent or in the current deleted set,
                    // and both cases become a 404.
                    val file = tree.resolve(rel, deletedNow())
                    // Files over MAX_BYTES are refused rather than streamed.
                    if (file == null || file.length() > MAX_BYTES) notFound() else {
                        val mime = guessMime(file.name)
                        // Decides whether a charset is declared. For example, "image/png" gets
                        // none, while "application/json" gets utf-8.
                        val isText = mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript")
                        // Only HTML is read into memory for rewriting; every other type streams
                        // directly from the file.
                        if (mime == "text/html") {
                            val raw = file.readText()
                            val html = withFontPreload(withWidgetElements(raw))
                            // Null when no dep store was given, in which case the page skips the
                            // import-map path.
                            val map = depStore?.let { DepStore.importMap(it, dependencies()) }
                            when {
                                map != null -> htmlWithImportMap(html, map)
                                // Identity check: the inject helpers return the same string
                                // instance when they change nothing, so an untouched page streams
                                // from disk instead.
                                html !== raw ->
                                    WebResourceResponse(mime, "utf-8", 200, "", headers(mime), ByteArrayInputStream(html.toByteArray()))
                                else -> WebResourceResponse(mime, if (isText) "utf-8" else null, 200, "", headers(mime), FileInputStream(file))
                            }
                        } else
                            WebResourceResponse(mime, if (isText) "utf-8" else null, 200, "", headers(mime), FileInputStream(file))
                    }
                }
            }
        }
    } catch (_: Exception) { notFound() }

    // Memo keyed on the overlay meta file's mtime: deletes and undos bump
    // it, so consecutive requests read the deleted set once, not per request.
    @Synchronized
    private fun deletedNow(): Set<String> {
        // Without an overlay, nothing counts as deleted.
        val d = overlay ?: return emptySet()
        // A missing meta file maps to stamp 0, which yields an empty set without calling
        // OverlayStore.
        val stamp = OverlayStore.metaFile(d).let { if (it.isFile) it.lastModified() else 0L }
        if (stamp == deletedAt) return deletedPaths
        deletedPaths = if (stamp == 0L) emptySet() else OverlayStore.deleted(d)
        deletedAt = stamp
        return deletedPaths
    }

    /**
     * Only text/css gets the no-store map; every other type, including 404s, gets max-age=0.
     */
    private fun headers(mime: String): Map<String, String> =
        if (mime == "text/css") cssHeaders else otherHeaders

    private fun headerMap(cacheControl: String) = mapOf(
        "Content-Security-Policy" to csp,
        "X-Content-Type-Options" to "nosniff",
        "Cache-Control" to cacheControl
    )

    /**
     * The MIME type comes from the last segment only. For example, "pkg/1.0/mod.wasm" is
     * application/wasm, and any name not ending in .json or .wasm is served as JavaScript, always
     * with utf-8.
     */
    private fun serveDep(rest: String): WebResourceResponse {
        val name = rest.substringAfterLast('/')
        val mime = when {
            name.endsWith(".json") -> "application/json"
            name.endsWith(".wasm") -> "application/wasm"
            else -> "text/javascript"
        }
        val store = depStore ?: return notFound()
        // No empty or dot-prefixed parts.
        if (rest.split(*charArrayOf()).any { it.isEmpty() || it.startsWith(".") }) return notFound()
        // Lookup is scoped to the currently declared dependencies, so a file from an undeclared
        // package gives a 404.
        val file = DepStore.lookup(store, dependencies(), rest)
            ?: return notFound()
        return WebResourceResponse(mime, "utf-8", 200, "", headers(mime), FileInputStream(file))
    }

    /** Inject the import map into html. */
    private fun htmlWithImportMap(html: String, map: String): WebResourceResponse {
        // The map text is embedded verbatim, so the hash below covers exactly the script body the
        // browser sees.
        val tag = "<script type=\"importmap\">$map</script>"
        // Inserts after the first head tag, otherwise after the html tag, otherwise at the very
        // start.
        val injected = HEAD_TAG.find(html)?.let { it.range.last.let { e -> html.substring(0, e + 1) + tag + html.substring(e + 1) } }
            ?: HTML_TAG.find(html)?.let { it.range.last.let { e -> html.substring(0, e + 1) + tag + html.substring(e + 1) } }
            ?: (tag + html)
        // The CSP is per-document, so this page's header allows the inline
        // import map by its hash.
        val hash = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(map.toByteArray())
        )
        // Built fresh instead of using the cached maps, because the CSP carries this page's hash.
        val headers = mapOf(
            "Content-Security-Policy" to cspWith(" 'sha256-$hash'"),
            "X-Content-Type-Options" to "nosniff",
            "Cache-Control" to "max-age=0"
        )
        return WebResourceResponse("text/html", "utf-8", 200, "", headers, ByteArrayInputStream(injected.toByteArray()))
    }

    /** The project's dependency list, re-read only when the manifest changes. */
    @Synchronized
    private fun dependencies(): List<DeftDependency> {
        // Read through the merged tree, so an overlay manifest takes part in the stamp.
        val manifest = tree.manifestFile()
        // Length is included with the mtime, so a rewrite that keeps the same mtime but changes
        // size still triggers a reparse.
        val stamp = "${manifest.path}:${manifest.lastModified()}:${manifest.length()}"
        if (stamp != depsStamp) {
            depsCache = DepStore.dependenciesIn(manifest)
            depsStamp = stamp
        }
        return depsCache
    }

    /** Pages using `<deft-widget>` get the elements script. */
    private fun withWidgetElements(html: String): String = injectWidgetElements(html)

    /** Preload the Geist font into pages that link base.css. */
    private fun withFontPreload(html: String): String {
        // Skips pages that don't reference base.css and pages that already preload a font from the
        // fonts directory.
        if (!BASE_CSS.containsMatchIn(html) || FONT_PRELOAD_MARK.containsMatchIn(html)) return html
        val tag = "<link rel=\"preload\" as=\"font\" type=\"font/woff2\" crossorigin href=\"/_deft/v1/fonts/geist.woff2\">"
        // Unlike the widget injection, there is no fallback position: pages without a head tag
        // stay unchanged.
        val head = HEAD_TAG.find(html) ?: return html
        return html.substring(0, head.range.last + 1) + tag + html.substring(head.range.last + 1)
    }

    /**
     * Appends an extra script source to the policy's CSP for one page.
     */
    private fun cspWith(extraScript: String): String = CspBuilder.build(policy, extraScript)

    /**
     * 404 when the manifest is missing or declares no background module.
     */
    private fun backgroundPage(): WebResourceResponse {
        val manifest = tree.manifestFile()
        if (!manifest.isFile) return notFound()
        // A manifest that fails to parse yields a 404 instead of throwing.
        val module = runCatching {
            DeftManifestParser.parse(manifest.readText()).background?.module
        }.getOrNull() ?: return notFound()
        // The declared module path becomes the script src of the generated page.
        val html = backgroundHtml(module)
        val map = depStore?.let { DepStore.importMap(it, dependencies()) }
        return if (map != null) htmlWithImportMap(html, map)
        else WebResourceResponse("text/html", "utf-8", 200, "", headers("text/html"), ByteArrayInputStream(html.toByteArray()))
    }

    // The tool host: a headless page, given the import map like the
    // background page.
    private fun toolPage(): WebResourceResponse {
        // Needs no manifest; the page is fixed, and only the import map depends on the project.
        val html = toolHtml()
        val map = depStore?.let { DepStore.importMap(it, dependencies()) }
        return if (map != null) htmlWithImportMap(html, map)
        else WebResourceResponse("text/html", "utf-8", 200, "", headers("text/html"), ByteArrayInputStream(html.toByteArray()))
    }

    /**
     * The empty 404 body still carries the CSP, nosniff and max-age=0 headers.
     */
    private fun notFound(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers("text/plain"), ByteArrayInputStream(ByteArray(0)))

    /**
     * State here is shared by all handler instances: the asset source, runtime bytes and theme
     * bytes.
     */
    companion object {
        // Matched both exactly and with a trailing query in handle.
        const val BACKGROUND_PAGE = "_deft/v1/background.html"
        const val TOOL_PAGE = "_deft/v1/tool.html"

        /** Script tag that loads the widget element code. */
        private const val ELEMENTS_TAG =
            """<script type="module" src="/_deft/v1/elements.js"></script>"""

        /** Host page for a deft tool. */
        fun toolHtml(): String =
            """<!doctype html><html><head><meta charset="utf-8"><title>tool</title>""" +
                """<script type="module" src="/_deft/v1/tool-runner.js"></script>""" +
                """</head><body></body></html>"""

        /** Host page for a declared background module. */
        fun backgroundHtml(module: String): String =
            """<!doctype html><html><head><meta charset="utf-8"><title>background</title>""" +
                """<script type="module" src="$module"></script></head><body></body></html>"""

        // Pages that already load elements.js or motion.js, by local path or runtime specifier,
        // are left alone.
        private val ELEMENTS_REF = Regex("/_(?:deft|fl)/v1/elements\\.js|deft-runtime/v1/elements\\.js|/_(?:deft|fl)/v1/motion\\.js")
        private val HEAD_TAG = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE)
        // Both the local path and the runtime-specifier form count as deft pages.
        private val BASE_CSS = Regex("/_(?:deft|fl)/v1/base\\.css|deft-runtime/v1/base\\.css")
        // Detects an existing font preload so that withFontPreload never adds a second one.
        private val FONT_PRELOAD_MARK = Regex("rel=\"preload\"[^>]*/_(?:deft|fl)/v1/fonts/")

        /** Inject the elements script into pages that use `<deft-widget>` and don't already load it. */
        internal fun injectWidgetElements(html: String): String {
            // Only pages containing a deft-widget tag that load none of the ELEMENTS_REF scripts
            // are changed.
            if (!html.contains("<deft-widget", ignoreCase = true) || ELEMENTS_REF.containsMatchIn(html)) return html
            // Found up front but used only as the third fallback, after the closing head tag and
            // the body tag.
            val head = HEAD_TAG.findAll(html).firstOrNull()
            val headClose = Regex("</head\\s*>", RegexOption.IGNORE_CASE).find(html)
            if (headClose != null) {
                // Placing the script just before the closing head tag keeps it after any scripts
                // the page already has in its head.
                return html.substring(0, headClose.range.first) + ELEMENTS_TAG + html.substring(headClose.range.first)
            }
            val body = Regex("<body\\b[^>]*>", RegexOption.IGNORE_CASE).find(html)
            if (body != null) {
                return html.substring(0, body.range.last + 1) + ELEMENTS_TAG + html.substring(body.range.last + 1)
            }
            if (head != null) {
                return html.substring(0, head.range.last + 1) + ELEMENTS_TAG + html.substring(head.range.last + 1)
            }
            return ELEMENTS_TAG + html
        }
        // Fallback insertion point for the import map when the page has no head tag.
        private val HTML_TAG = Regex("<html\\b[^>]*>", RegexOption.IGNORE_CASE)

        /** Asset source for the runtime files. */
        @Volatile
        var assets: AssetManager? = null

        // Never evicted and shared by all instances. Failed reads are not stored, so a later
        // request retries the asset.
        private val runtimeCache = ConcurrentHashMap<String, ByteArray>()

        // Rewrites for requests that use the legacy naming contract.
        private val LEGACY_TEXT = Regex("\\.(css|js|mjs|json|html|svg)$")
        private val LEGACY_LAYER = Regex("\\bdeft\\.(reset|base|layout|components|utilities|theme)\\b")
        private val LEGACY_DATASET = Regex("\\bdataset\\.deft(?=[A-Z])")
        /** Rename the current contract back to the old one, for an old-named request on a current-named file. */
        fun legacyNames(text: String): String = text
            .replace("/_deft/", "")
            .replace(Regex(""), "")
            .replace(LEGACY_LAYER) { "" + it.groupValues[1] }
            .replace(LEGACY_DATASET, "dataset.fl")
        // Only names ending in a text extension are rewritten. For example, "app.js" is decoded,
        // rewritten and re-encoded as UTF-8, while "geist.woff2" returns the same bytes.
        internal fun legacyNames(bytes: ByteArray, name: String): ByteArray =
            if (LEGACY_TEXT.containsMatchIn(name)) legacyNames(bytes.toString(Charsets.UTF_8)).toByteArray(Charsets.UTF_8)
            else bytes
        // Theme CSS is routed as "theme.css" so that it always takes the text path.
        internal fun legacyNames(css: ByteArray): ByteArray = legacyNames(css, "theme.css")

        // Holds the last CSS text, so new bytes are produced only when DeftRuntimeTheme returns
        // different text.
        @Volatile
        private var themeStamp = ""
        @Volatile
        private var themeCache: ByteArray? = null
        private fun themeCss(): ByteArray {
            val css = DeftRuntimeTheme.css()
            // Reuses the cached bytes when the stamp equals the current CSS text, and encodes them
            // again otherwise.
            themeCache?.takeIf { themeStamp == css }?.let { return it }
            return css.toByteArray(Charsets.UTF_8).also {
                themeCache = it
                themeStamp = css
            }
        }

        private fun runtimeAsset(name: String): ByteArray? =
            runtimeCache[name] ?: run {
                // Before assets is set, lookups return null and cache nothing, so they succeed
                // once a source is assigned.
                val a = assets ?: return null
                try {
                    a.open("deft-runtime/v1/$name").use { it.readBytes() }
                        .also { runtimeCache[name] = it }
                } catch (e: Throwable) {
                    // A missing asset returns null, so the handler 404s this one URL.
                    null
                }
            }

        // The extension after the last dot is lowercased first, so "Logo.PNG" is treated as "png"
        // and becomes image/png.
        private fun guessMime(name: String): String {
            val ext = name.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "html", "htm" -> "text/html"
                "js", "mjs" -> "text/javascript"
                "css" -> "text/css"
                "json", "webmanifest" -> "application/json"
                "svg" -> "image/svg+xml"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "webp" -> ""
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "wasm" -> "application/wasm"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            }
        }

        /** Largest project file served. */
        private const val MAX_BYTES = 32L * 1024 * 1024

        // HTTP is disabled, and the handler is mounted at "/", so every HTTPS path on the host
        // reaches handle.
        fun loader(
            dir: File,
            host: String,
            policy: CspPolicy = CspPolicy(),
            overlay: File? = null,
            depStore: File? = null
        ): WebViewAssetLoader = WebViewAssetLoader.Builder()
            .setDomain(host)
            .setHttpAllowed(false)
            .addPathHandler("/", LocalOriginPathHandler(dir, policy, overlay, depStore))
            .build()

        /** The host of an origin, or the text after `://` when it has none. */
        fun hostOfOrigin(origin: String): String =
            Uri.parse(origin).host ?: origin.substringAfter("://")

        // Allows only lowercase letters, digits and hyphens. For example, "fonts/geist.woff2"
        // matches, while "fonts/Geist.woff2" does not.
        private val FONT_FILE = Regex("fonts/[a-z0-9-]+\\.woff2")
    }
}
