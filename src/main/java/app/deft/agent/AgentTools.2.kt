package app.deft.agent

import android.content.Context
import app.deft.DeftApp
import app.deft.config.ConfigStore
import app.deft.data.AppRepository
import app.deft.ui.home.CanvasWidgets
import app.deft.ui.home.HomeCanvasStore
import app.deft.workspace.MyAppsStore
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Members used here, declared in other parts of this class:
//   companion object
//       fun arg(args: JsonObject?, key: String): String?
class AgentTools(
    context: Context,
    file: File? = null,
    private val workspaceId: String = "home",
    log: AgentLog? = null,
) {
    private val json: Json = Json

    /** The Home tab, where the placed-widget tools apply. */
    private val isHome = workspaceId == "home"

    /** The current user prompt, read by [createGuard] so workspace creation
     *  can be scoped to explicit requests. */
    @Volatile var latestUserText = ""

    private val builtinSpecs = buildList {
        add(
            ToolSpec(
                "widgets.catalog",
                "List the real widget types you can place " +
                    "(note/link/progress/feed/reminder) with their one-line intent and arg schema. " +
                    "Call before widgets.place so you use a real type and valid args.",
                "{}",
            )
        )
        // The widget-editing tools are only offered on Home. widgets.catalog above is listed in
        // every workspace.
        if (isHome) {
            add(
                ToolSpec(
                    "widgets.place",
                    "Place a REAL visual widget on the Home canvas and return its id. " +
                        "widget types: note, link, progress, feed, reminder. " +
                        "Pass the widget-specific args in `args` (note: {text}, link: {title,url,description}, " +
                        "progress: {title,done,total}, feed: {title}, reminder: {title}; any type takes an " +
                        "optional position {column,row,colSpan,rowSpan}).",
                    """{"type":"object","properties":{"widget":{"type":"string"},"args":{"type":"object"}},"required":["widget"]}""",
                ),
            )
            add(
                ToolSpec(
                    "widgets.update",
                    "Patch one field of an EXISTING placed widget (e.g. progress done). " +
                        "Hub-server widgets are read-only.",
                    """{"type":"object","properties":{"id":{"type":"string"},"field":{"type":"string"},"value":{"type":"string"}},"required":["id","field","value"]}""",
                ),
            )
            add(
                ToolSpec(
                    "widgets.remove",
                    "Remove a placed widget from the Home canvas by id.",
                    """{"type":"object","properties":{"id":{"type":"string"}},"required":["id"]}""",
                ),
            )
            add(
                ToolSpec(
                    "widgets.arrange",
                    "Reorder a placed widget within its column.",
                    """{"type":"object","properties":{"id":{"type":"string"},"direction":{"type":"string"}},"required":["id","direction"]}""",
                ),
            )
        }
        add(
            ToolSpec(
                "apps.list",
                "List every app the user has — bundled apps and small " +
                    "web-view apps you created, host projects, and registered " +
                    "remote APIs. Set `recent` to see history instead.",
                """{"type":"object","properties":{"recent":{"type":"boolean"}}}""",
            )
        )
        add(
            ToolSpec(
                "apps.find",
                "Fuzzy-search apps by a (possibly misspelled) name or " +
                    "description. Finds \"calender\" when asked for the " +
                    "\"Cal\" app. Returns the closest matches, best first — " +
                    "use a returned id with run.app, never a made-up id.",
                """{"type":"object","properties":{"query":{"type":"string","description":"The name or description the user used, typos and all"}},"required":["query"]}""",
            )
        )
        add(
            ToolSpec(
                "apps.read",
                "Read a workspace's text source file by workspace id and path. " +
                    "Use before changing an existing web workspace to preserve user work.",
                """{"type":"object","properties":{"id":{"type":"string"},"path":{"type":"string","description":"Workspace-relative source path such as public/index.html"}},"required":["id","path"]}""",
            )
        )
        add(
            ToolSpec(
                "apps.update",
                "Update a workspace's source HTML/CSS/JS/text file, validate/commit it, " +
                    "and refresh the linked app card. Use this for changes to existing web apps " +
                    "instead of apps.create.",
                """{"type":"object","properties":{"id":{"type":"string"},"path":{"type":"string"},"content":{"type":"string"},"name":{"type":"string"},"description":{"type":"string"},"preserveExisting":{"type":"boolean"}},"required":["id","path","content"]}""",
            )
        )
        add(
            ToolSpec(
                "apps.preview",
                "Fetch/render a workspace's current live page by workspace id and " +
                    "return visible text, page structure, validation results, console/runtime " +
                    "errors, and whether the refreshed app has content. Do not call this for a completed " +
                    "final answer.",
                """{"type":"object","properties":{"id":{"type":"string"}},"required":["id"]}""",
            )
        )
        add(
            ToolSpec(
                "apps.create",
                "Create a small self-contained web-view app (HTML/CSS/" +
                    "JS) outside the main workspace from ONE instruction, and " +
                    "publish it to the app list. Use this WHENEVER a user asks to " +
                    "create/make ANY app, page, tool, game, calculator, clock, " +
                    "dashboard, widget, or visual, and for changes to lightweight " +
                    "web apps. Build toward the user's requested scope; vague " +
                    "requests warrant focused assumptions rather than a stub. " +
                    "`instruction` is what the app should build. For " +
                    "substantial work, include a short `plan` so the agent has an " +
                    "automatic verifier loop before any files are published. " +
                    "Optionally add workspace-like " +
                    "files: pathHint + full existing content for updates, " +
                    "manifestContent for a workspace manifest.json, or lockContent " +
                    "for deft.lock.json. " +
                    "Do not use this for existing main-workspace source edits; use " +
                    "apps.read/apps.update. Explicitly list any unrelated files listed by apps.create " +
                    "that you intentionally change, consolidate, or remove.",
                """{"type":"object","properties":{"instruction":{"type":"string"},"plan":{"type":"string"},"pathHint":{"type":"string"},"content":{"type":"string"},"preserveExisting":{"type":"boolean"},"manifestContent":{"type":"string"},"lockContent":{"type":"string"},"intentionalFileChanges":{"type":"string"}},"required":["instruction"]}""",
            )
        )
        add(
            ToolSpec(
                "run.app",
                "Open an app by the `id` or `name` from apps.list: " +
                    "a built-in opens its screen; a web-view app opens itself " +
                    "into a fullscreen overlay; a host project is rebuilt, " +
                    "previewed, and started as a local remote API.",
                """{"type":"object","properties":{"id":{"type":"string"},"name":{"type":"string"}}}""",
            )
        )
    }

    /**
     * The custom list is replaced whole rather than changed in place. Volatile makes a reader such
     * as getSpecs see either the old list or the new one, never a mix.
     */
    @Volatile private var custom: List<CustomTools.Custom> = emptyList()

    /**
     * The runner is built on first use and is handed this instance, which gives it access to the
     * tools. The file and log are passed through unchanged.
     */
    private val runner: Lazy<ToolRunner> = lazy {
        ToolRunner(context, this, json, file, log)
    }

    /**
     * These getters read DeftApp.instance on every access and cache nothing. They work only once
     * the application instance exists.
     */
    private val store: ConfigStore
        get() = DeftApp.instance.configStore

    private val repo: AppRepository
        get() = DeftApp.instance.repository

    private val myApps: MyAppsStore
        get() = DeftApp.instance.myApps

    internal val canvas: HomeCanvasStore
        get() = DeftApp.instance.homeCanvas

    private suspend fun registerAfterChange(path: String) {
        // On Home, every change goes through placed-widget registration instead of the manifest
        // check.
        if (isHome) {
            registerPlacedWidgetApps()
            return
        }
        // Best-effort live add to the apps list.
        if (path.trim().trimStart('/') == "manifest.json") {
            runCatching {
                // An entry is refreshed only when one already exists under this workspace's web
                // app id. A workspace with no entry gets none created here. Any failure is
                // swallowed, because the file change has already happened.
                if (repo.getApp(MyAppsStore.webAppId(workspaceId)) != null) {
                    repo.ensureWorkspaceApp(workspaceId)
                }
            }
        }
    }

    /** Registers every app-backed placed widget that [CanvasWidgets] reports
     *  as missing from the apps list; failures are ignored. */
    private suspend fun registerPlacedWidgetApps() {
        runCatching {
            // The registered ids are read once, before the loop. Slugs registered inside the loop
            // do not update this set.
            val registered = repo.allApps().map { it.id }.toSet()
            for (slug in CanvasWidgets.slugsToRegister(canvas.placedWidgets.value, registered) { myApps.hasProject(it) }) {
                // Each slug gets its own runCatching, so one failed registration does not stop the
                // rest.
                runCatching { repo.ensureWorkspaceApp(slug) }
            }
        }
    }

    /** The guard for `apps.create`, given the latest user text.
     *  Other tools get null. */
    fun createGuard(name: String, argsJson: String): String? {
        if (name != "apps.create") return null
        // Malformed JSON and JSON that is not an object both become null args here rather than
        // throwing. The guard still runs on the user text alone.
        val args = runCatching { json.parseToJsonElement(argsJson) as? JsonObject }.getOrNull()
        // A missing or null "confirmed" compares as false under Kotlin's nullable String.equals.
        // "TRUE" and "True" count as confirmed.
        return AgentTabRules.createGuard(
            latestUserText, arg(args, "confirmed").equals("true", ignoreCase = true), arg(args, "purpose"),
        )
    }

    /**
     * Built-in specs always come before custom ones.
     */
    fun getSpecs(): List<ToolSpec> = builtinSpecs + custom.map(CustomTools::spec)

    /** Closes the tool runner if it was ever created. */
    fun close() {
        // The runner is lazy, so checking isInitialized keeps close from building a ToolRunner
        // only to close it. When no tool ever ran, nothing is closed.
        if (runner.isInitialized()) runner.value.close()
    }
}
