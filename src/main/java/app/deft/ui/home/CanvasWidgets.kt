package app.deft.ui.home

import app.deft.data.InstalledWebApp
import app.deft.registry.DeftWidget
import app.deft.webview.WebViewFinding
import app.deft.webview.WebViewFindings
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Static parsing, linting and index building for the deft-widget (and fl-widget) elements placed on a page. */
object CanvasWidgets {

    /** Path of the widget index JSON. */
    const val INDEX_PATH = "/_deft/v1/widgets.json"

    /** Tells every widget frame to re-read the theme, under both the deft: and fl: message names. */
    const val THEME_FRAMES_JS =
        "(function(){try{document.querySelectorAll('deft-widget iframe,fl-widget iframe')" +
        ".forEach(function(f){f.contentWindow.postMessage('deft:theme','*');" +
        "f.contentWindow.postMessage('fl:theme','*');});}catch(e){}})();"

    /** Fires the deft:widgets and fl:widgets events so the page redraws its widgets. */
    const val REDRAW_WIDGETS_JS =
        "try{window.dispatchEvent(new Event('deft:widgets'));window.dispatchEvent(new Event('fl:widgets'))}catch(e){}"

    // Prefix of an app id naming one of the user's own projects: "myapp:<slug>".
    private const val MY_APP_PREFIX = "myapp:"

    /** The deft-widget and fl-widget tags of [html], comments stripped, each with whether an open
     *  ancestor element carries the deft-widgets or fl-widgets class. */
    fun placements(html: String): List<WidgetPlacement> {
        val clean = COMMENT.replace(html, " ")
        // One entry per open non-widget element: whether it carries the grid class.
        val stack = ArrayList<Boolean>()
        val out = ArrayList<WidgetPlacement>()
        for (m in ANY_TAG.findAll(clean)) {
            val closing = m.groupValues[1].isNotEmpty()
            val name = m.groupValues[2].lowercase(Locale.ROOT)
            val body = m.groupValues[3]
            if (name != "deft-widget" && name != "fl-widget") {
                if (closing) {
                    if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
                    continue
                }
                // Void and self-closed elements never get a closing tag, so they aren't pushed.
                if (name !in VOID && !body.trimEnd().endsWith("/")) stack.add(GRID_CLASS.containsMatchIn(body))
                continue
            }
            if (!closing) {
                val attrs = LinkedHashMap<String, String>()
                for (a in ATTR.findAll(body)) {
                    // The first occurrence of an attribute wins; the value is double-, single- or unquoted.
                    attrs.getOrPut(a.groupValues[1].lowercase(Locale.ROOT)) {
                        a.groupValues[2].ifEmpty { a.groupValues[3].ifEmpty { a.groupValues[4] } }
                    }
                }
                out.add(
                    WidgetPlacement(
                        app = attrs["app"].orEmpty(),
                        size = attrs["size"].orEmpty().ifEmpty { "1x1" },
                        inGrid = stack.any { it }))
            }
        }
        return out
    }

    private val COMMENT = Regex("<!--[\\s\\S]*?(?:-->|\$)")

    private val TAG = Regex("<(?:deft|fl)-widget(?=[\\s/>])((?:\"[^\"]*\"|'[^']*'|[^>\"'])*)>", RegexOption.IGNORE_CASE)

    private val ANY_TAG = Regex("<(/?)([a-zA-Z][\\w-]*)((?:\"[^\"]*\"|'[^']*'|[^>\"'])*)>")

    private val GRID_CLASS =
        Regex("class\\s*=\\s*(?:\"[^\"]*\\b(?:deft|fl)-widgets\\b[^\"]*\"|'[^']*\\b(?:deft|fl)-widgets\\b[^']*')",
            RegexOption.IGNORE_CASE)

    private val VOID = setOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr")

    private val ATTR = Regex("(?<=\\s)(app|size)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))", RegexOption.IGNORE_CASE)

    /** The bare slugs of the placed myapp: widget apps that aren't in [registeredIds] yet and for which
     *  [hasProject] reports a project; a throwing probe counts as no project. */
    fun slugsToRegister(
        placed: List<WidgetPlacement>,
        registeredIds: Set<String>,
        hasProject: (String) -> Boolean,
    ): List<String> = placed.asSequence()
        .map { it.app }.distinct()
        .filter { it.startsWith(MY_APP_PREFIX) && it !in registeredIds }
        .map { it.removePrefix(MY_APP_PREFIX) }
        .filter { it.isNotEmpty() && runCatching { hasProject(it) }.getOrDefault(false) }
        .toList()

    /**
     * A script asking the widget frames served from any of [origins] to reload, under both the
     * deft: and fl: message names.
     */
    fun reloadFramesJs(origins: Collection<String>): String {
        val list = origins.joinToString(",", "[", "]") { o -> JsonPrimitive(o).toString() }
        return buildString {
            append("(function(){try{var o=")
            append(list)
            append(";")
            append("document.querySelectorAll('deft-widget iframe,fl-widget iframe')")
            append(".forEach(function(f){if(o.some(function(x){return f.src.indexOf(x+'/')===0;})){")
            append("f.contentWindow.postMessage('deft:reload','*');")
            append("f.contentWindow.postMessage('fl:reload','*');}});}catch(e){}})();")
        }
    }

    /**
     * An order-independent stamp over the path, modification time and length of [files].
     */
    fun stamp(files: Iterable<File>): Long {
        var h = 0L
        for (f in files) h += f.path.hashCode().toLong() * 31 + f.lastModified() * 17 + f.length()
        return h
    }

    /**
     * The keys present in both [old] and [now] whose stamps differ; with no previous pass ([old] null) nothing has changed.
     */
    fun changedStamps(old: Map<String, Long>?, now: Map<String, Long>): Set<String> =
        old?.let { o -> now.filter { (k, v) -> o[k] != null && o[k] != v }.keys } ?: emptySet()

    /** One non-blocking warning per broken widget invariant of the [placed] widgets. */
    fun findings(
        placed: List<WidgetPlacement>,
        installed: Set<String>,
        declared: Map<String, DeftWidget>,
        setup: Map<String, List<String>> = emptyMap(),
        special: Map<String, List<String>> = emptyMap(),
    ): List<WebViewFinding> = buildList {
        if (placed.size > CAP) warn(this, "${placed.size} deft-widget elements; only the first $CAP get a frame, the rest show a placeholder")
        for (p in placed) {
            val self = declared[p.app]
            val access = special[p.app].takeIf { !it.isNullOrEmpty() && self != null }
            if (access != null) warn(this, "deft-widget app=\"${p.app}\" declares special access (${access.joinToString(", ")}); special access is not for widgets: it can only be allowed in the dashboard, so remove it from the app manifest")
            when {
                p.app !in installed -> warn(this, "deft-widget app=\"${p.app}\" is not an installed app; it shows a placeholder")
                self == null -> warn(this, "deft-widget app=\"${p.app}\" declares no widget; it shows a placeholder")
                setup[p.app].orEmpty().isNotEmpty() -> warn(this, "deft-widget app=\"${p.app}\" needs setup: ask the user to tap the widget once to allow ${setup.getValue(p.app).joinToString(", ")}")
                !p.inGrid -> warn(this, "deft-widget app=\"${p.app}\" has no .deft-widgets ancestor: wrap it in <div class=\"deft-widgets\"> so the 4-column grid sizes it")
                p.size !in self.sizes -> warn(this, "deft-widget app=\"${p.app}\" size=\"${p.size}\" is not declared (sizes: ${self.sizes.joinToString()})")
            }
        }
    }

    private fun warn(out: MutableList<WebViewFinding>, message: String) {
        out.add(WebViewFindings.finding("WARN", "widget", message))
    }

    /** Most placed widgets that get a frame; the rest show a placeholder. */
    const val CAP = 6

    /** The widget index: per app id its origin, widget page, name, setup state and declared sizes. */
    fun indexJson(apps: List<Pair<InstalledWebApp, DeftWidget>>, setup: Map<String, List<String>> = emptyMap()): String = buildJsonObject {
        for ((f, widget) in apps) put(f.id, buildJsonObject {
            put("origin", f.origin)
            put("page", widget.page)
            put("name", f.name)
            put("state", stateOf(setup[f.id]))
            putJsonArray("sizes") { widget.sizes.forEach { add(JsonPrimitive(it)) } }
        })
    }.toString()

    /** "ready" when [needs] is null or empty, otherwise "setup". */
    fun stateOf(needs: List<String>?): String = if (needs.isNullOrEmpty()) "ready" else "setup"
}
