package app.deft.agent

import app.deft.workspace.AgentWorkspace
import app.deft.workspace.MyAppsStore

/**
 * Pure policy for the agent chat tabs: tool visibility, the app-creation guard, home-facing
 * `local/` paths, proposals, handoffs and transcript rendering.
 */
object AgentTabRules {
    /** Default number of lines a transcript read returns. */
    const val READ_LINES = 20

    /** Tools offered only on the Home tab. */
    private val HOME_ONLY: Set<String> = setOf(
        "apps.list", "apps.create", "sessions.list", "sessions.read", "sessions.open",
        "sessions.propose",
        "canvas.list", "canvas.read", "canvas.write", "canvas.edit", "canvas.delete",
        "canvas.grep", "canvas.glob", "canvas.verify", "canvas.debug", "canvas.debug.clear",
        "canvas.reset",
    )

    /**
     * A request that names an app. Word-boundary so words like "appreciate" don't trip "app";
     * the Hungarian "alkalmaz" is matched as a stem.
     */
    private val APP_SEMANTIC = Regex(
        "\\bapps?\\b|\\bapplications?\\b|alkalmaz",
        RegexOption.IGNORE_CASE,
    )

    /** Home screen, canvas and wallpaper vocabulary (English and Hungarian). */
    private val HOME_SEMANTIC = Regex(
        // `home` only counts after on/to/onto (optionally followed by `my`/`the`), and not when
        // it is followed by words such as `work` or `page`.
        "\\bhome ?screen|\\b" +
            "(?:on|to|onto) (?:my |the )?home\\b(?! ?(?:work|page|automation|gym|improv|brew|d\u00e9cor))|" +
            "canvas|wallpaper|kezd\u0151k\u00e9perny\u0151|f\u0151k\u00e9perny\u0151|" +
            "kezdokepernyo|fokepernyo",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Whole-word match, so "widget" and "widgets" count but longer words containing it do not.
     * Only consulted once a request is already about the home screen.
     */
    private val WIDGET_SEMANTIC = Regex("\\bwidgets?\\b", RegexOption.IGNORE_CASE)

    /** Purposes accepted by `apps.create`. */
    val CREATE_PURPOSES: Set<String> = setOf("app", "widget", "tools")

    /**
     * `apps.create` policy. Returns an error message to feed back to the model, or null to allow.
     * Only an unconfirmed plain app request that is about the home screen or canvas and names no
     * app at all is rerouted.
     */
    fun createGuard(latestUserText: String, confirmed: Boolean, purpose: String = ""): String? {
        // Trimmed and lowercased, so " Widget " counts as "widget". A blank purpose is treated as
        // a plain app request.
        val p = purpose.trim().lowercase()
        // Checked before the confirmed flag, so confirmation never lets an unknown purpose
        // through.
        if (p.isNotEmpty() && p !in CREATE_PURPOSES) return "purpose must be one of app, widget, tools"
        // A confirmed call or a "tools"/"widget" purpose is never rerouted.
        if (confirmed || p == "tools" || p == "widget") return null
        // "Put a clock on my home screen" is rerouted, while "add an app to my home screen" passes
        // because it names an app.
        if (HOME_SEMANTIC.containsMatchIn(latestUserText) &&
            !APP_SEMANTIC.containsMatchIn(latestUserText)
        ) {
            // A widget on the home screen is an app; let it through.
            if (WIDGET_SEMANTIC.containsMatchIn(latestUserText)) return null
            // Returned rather than thrown, so the model can read it and retry with another tool or
            // purpose.
            return "The user's message mentions the home screen/canvas/wallpaper, not an " +
                "app. Static home screen / canvas / wallpaper requests belong to the canvas " +
                "tools (canvas.write, canvas.edit). If the request needs live data, " +
                "background work or its own logic, call apps.create again with " +
                "purpose:\"widget\" (an app whose widget page goes on the home canvas) or " +
                "purpose:\"tools\". If the user really wants a separate app, ask them to " +
                "confirm, then call apps.create again with confirmed:\"true\"."
        }
        // Requests with no home, canvas or wallpaper words always pass.
        return null
    }

    /**
     * Which `local/<slug>` paths Home may touch: apps placed on the canvas that declare a widget,
     * plus apps created by Home.
     *
     * @param placedIds canvas node ids (`myapp:<slug>` entries only; other node kinds are ignored).
     * @param created slugs produced by `apps.create`.
     * @param declaresWidget whether an app declares a widget.
     */
    fun homeEditable(
        placedIds: List<String>,
        created: Set<String>,
        declaresWidget: (slug: String) -> Boolean,
    ): Set<String> =
        placedIds
            .filter { it.startsWith("myapp:") }
            .map { it.removePrefix("myapp:") }
            .filter { it !in created && declaresWidget(it) }
            .toSet() + created

    /** A home-facing `local/<slug>/<rel>` path bound to its slug. Null for non-local paths.
     *  Throws for a local path whose slug isn't reachable from Home. */
    fun localRef(path: String, placed: Set<String>): LocalRef? {
        if (!path.startsWith("local/")) return null
        // The slug is validated before the reachability check. "local/" alone sends an empty
        // segment to requireSlug.
        val slug = MyAppsStore.requireSlug(path.removePrefix("local/").substringBefore('/'))
        if (slug !in placed)
            throw IllegalArgumentException(
                "local/$slug is only reachable from Home while its widget is on the canvas " +
                    "or after Home created it",
            )
        // "local/notes/src/a.kt" gives rel "src/a.kt". "local/notes" and "local/notes/" both give
        // ".". Surrounding slashes are trimmed, so "local/notes//a/" gives "a".
        val rel = path.removePrefix("local/").substringAfter('/', "").trim('/').ifBlank { "." }
        return LocalRef(slug, rel)
    }

    /** A resolved home `local/<slug>/<rel>` reference. */
    data class LocalRef(val slug: String, val rel: String)

    /** May this tab be offered [name]? */
    fun toolAllowed(
        workspaceId: String,
        name: String,
    ): Boolean =
        when {
            /**
             * Any tool in neither set is offered on every tab.
             */
            name in HOME_ONLY -> AgentWorkspace.isHomeSlug(workspaceId)
            name in APP_TAB_ONLY -> !AgentWorkspace.isHomeSlug(workspaceId)
            else -> true
        }

    /** Tools offered only on app tabs. */
    private val APP_TAB_ONLY: Set<String> = setOf("apps.preview")

    /** sessions.propose: validates a proposal for an app tab and returns the trimmed prompt. */
    fun proposalFor(
        slug: String,
        current: String?,
        prompt: String,
    ): String {
        // The Home check comes before requireSlug, so Home gets its own message.
        if (AgentWorkspace.isHomeSlug(slug)) throw IllegalArgumentException("cannot propose for Home")
        MyAppsStore.requireSlug(slug)
        val text = prompt.trim()
        require(text.isNotEmpty()) { "prompt required" }
        // A tab holds at most one proposal. A blank current value counts as none. An empty prompt
        // is reported first.
        require(current.isNullOrBlank()) { "tab $slug already has a proposal" }
        return text
    }

    /** A handoff into an app tab: only allowed while the tab is neither busy nor pending. */
    fun handoffFor(
        slug: String,
        busy: Boolean,
        pending: Boolean,
        prompt: String,
    ): String {
        if (AgentWorkspace.isHomeSlug(slug)) throw IllegalArgumentException("cannot hand off to Home")
        MyAppsStore.requireSlug(slug)
        val text = prompt.trim()
        require(text.isNotEmpty()) { "prompt required" }
        // The error points the model to sessions.propose, which queues the prompt instead.
        require(!busy && !pending) { "tab $slug is busy; use sessions.propose instead" }
        return text
    }

    /** The derived tab state. */
    fun tabState(
        busy: Boolean,
        pending: Boolean,
        hasProposal: Boolean,
    ): String = if (busy) "working" else if (pending) "needs_apply" else if (hasProposal) "suggestion" else "idle"

    /** A one-line digest: the last non-blank user or assistant turn, capped. */
    fun snippet(lines: List<AgentLine>): String? =
        lines
            .lastOrNull { (it.role == "user" || it.role == "assistant") && !it.text.isNullOrBlank() }
            ?.text
            ?.trim()
            ?.replace('\n', ' ')
            ?.take(80)

    /** Transcript-read rendering: the last [limit] non-blank lines, one per row. */
    fun transcript(
        lines: List<AgentLine>,
        limit: Int = READ_LINES,
    ): String {
        // Blank lines are dropped before the limit is applied, so they never take up rows. A limit
        // of 0 yields "(empty)". A negative limit makes takeLast throw.
        val source = lines.filter { it.text.isNotBlank() }.takeLast(limit)
        if (source.isEmpty()) return "(empty)"
        return source
            .joinToString("\n") { line ->
                "${line.role}: ${line.text.trim().replace('\n', ' ').take(240)}"
            }
    }
}
