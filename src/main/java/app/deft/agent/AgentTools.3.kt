package app.deft.agent

import app.deft.workspace.AgentWorkspace
import app.deft.workspace.MyAppsStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The agent's tools: custom-tool refresh for the turn's workspace, consent policy,
 * write classification and the wizard handoff marker.
 */
class AgentTools(
    private val workspaceId: String,
    private val log: AgentLog?,
    private val json: Json,
    private val isHome: Boolean,
    private val builtinNames: Set<String>,
) {
    /**
     * Replaced as a whole list on each refresh, never mutated, so readers on other threads see
     * either the old list or the new one.
     */
    @Volatile private var custom: List<CustomTools.Custom> = emptyList()

    /**
     * Re-loads the agent tools of every installed web app that belongs to a
     * workspace, then [CustomTools.merge] drops the colliding ones and
     * [CustomTools.visibleIn] keeps those visible in this workspace. Journals the
     * dropped tools, and re-journals the visible names whenever they changed.
     * An app whose tools fail to load is simply skipped, not fatal.
     */
    suspend fun refreshCustomTools() {
        // A failed listing counts as no apps, so the visible custom tools become empty.
        val apps = runCatching { repo.allApps() }.getOrDefault(emptyList())
        // Every installed app that belongs to a workspace may contribute;
        // visibleIn decides where its tools apply.
        val fromApps = apps.filter { it.workspaceSlug != null }.mapNotNull { app ->
            val tools = runCatching { repo.agentToolsFor(app) }.getOrDefault(emptyList())
                .filterNot { it.isolate && !ToolRunner.isolateSupported() }
            // The non-null assertion holds because apps without a workspace slug were filtered out
            // above.
            if (tools.isEmpty()) null else app.workspaceSlug!! to tools
        }
        val dropped = mutableListOf<String>()
        val merged = CustomTools.merge(fromApps, builtinNames) { discarded -> dropped += discarded }
        val visible = CustomTools.visibleIn(workspaceId, merged)
        // Compare the resulting tool names: re-journal only when they changed.
        val previousNames = custom.map { it.modelName }
        // previousNames must be read before this assignment, or the comparison below would always
        // find the names equal.
        custom = visible
        if (dropped.isNotEmpty()) {
            // The event text is capped at 500 characters.
            log?.event("custom_tools_dropped", buildJsonObject { put("lines", JsonPrimitive(dropped.joinToString("; ").take(500))) })
        }
        val newNames = visible.map { it.modelName }
        // List equality is order-sensitive, so a reordering alone re-journals the names.
        if (previousNames != newNames) {
            log?.event("custom_tools", buildJsonObject { put("names", JsonPrimitive(visible.joinToString(",") { it.modelName }.take(500))) })
        }
    }

    fun kindOf(name: String): ToolKind? =
        specs.find { it.name == name }?.kind

    // ---------------------------------------------------------------- policy --

    /**
     * True when the call must be applied by the user before it runs: web tools
     * that need consent, and every WRITE tool except the stage-like ones below.
     */
    fun requiresApply(name: String): Boolean {
        // Checked before the kind, so a web tool needing consent is gated even when it is not a
        // WRITE.
        if (AgentWeb.needsConsent(name, webEnabled)) return true
        // kindOf is null for unknown names, so they never require apply here.
        if (kindOf(name) != ToolKind.WRITE) return false // includes unknown names
        return when (name) {
            "history.undo" -> false
            "files.edit", "files.write" -> false
            "apps.debug.clear" -> false
            "canvas.edit", "canvas.write" -> false
            "canvas.debug.clear" -> false
            "sessions.open" -> false
            "sessions.propose" -> false
            else -> true
        }
    }

    private val webEnabled: Boolean
        get() = store.config.value.agent.webRead

    /**
     * Runs after a call was applied: a web tool switches the web setting on
     * when it is still off.
     */
    fun onApplied(name: String) {
        // Writes the setting only on the first such call while it is off.
        if (!AgentWeb.turnsOnWeb(name) || webEnabled) return
        AgentWeb.writeSetting(store, store.config.value.agent, true)
    }

    /** True when the call must be applied first or must ask for web consent. */
    suspend fun needsApproval(name: String, argsJson: String): Boolean {
        // A required apply takes precedence; the web ask is only checked for calls that run
        // without one.
        if (!requiresApply(name)) return needsWebAsk(name, argsJson)
        return true
    }

    /**
     * The consent gate for `net.test` and `apps.verify` while the web setting is
     * off. It asks only for a project app outside home; the consent check is told
     * whether the app is not installed yet and whether its manifest declares
     * network origins. A manifest that fails to read counts as declaring none.
     */
    suspend fun needsWebAsk(name: String, argsJson: String): Boolean {
        if (name != "net.test" && name != "apps.verify") return false
        if (webEnabled) return false
        val args = runCatching { json.parseToJsonElement(argsJson) as? JsonObject }.getOrNull()
        val target = runCatching {
            // A blank app falls back to the current workspace, except in home, where it stays
            // blank and nothing is asked.
            if (name == "net.test") arg(args, "app").ifBlank { if (isHome) "" else workspaceId }
            else debugSlug(args ?: JsonObject(emptyMap()))
        }.getOrDefault("")
        if (target.isBlank() || AgentWorkspace.isHomeSlug(target) || !myApps.hasProject(target)) return false
        val pending = repo.getApp(MyAppsStore.webAppId(target)) == null
        // The short-circuit reads the manifest only for a pending app; an installed app never has
        // its manifest read here.
        val declares = pending && runCatching { myApps.readManifest(target).network.isNotEmpty() }.getOrDefault(false)
        return AgentWeb.needsConsent(name, webEnabled, pending, declares)
    }

    /** The preview a consent prompt shows, prefixed with the web setting to turn on when it is off. */
    fun previewPending(name: String, argsJson: String): String = when {
        (name == "net.test" || name == "apps.verify") && !webEnabled ->
            "Turn on \"Let the agent read the web\" (this app's sites are not allowed yet), then ${preview(name, argsJson)}"
        else -> preview(name, argsJson)
    }

    /** True when [name] is one of the wrap-up writes. */
    fun isWrapUpWrite(name: String) = name in WRAP_UP_WRITES

    /** A WRITE tool other than the wrap-up writes. */
    fun isTerminalWrite(name: String) = kindOf(name) == ToolKind.WRITE && name !in WRAP_UP_WRITES

    /**
     * True when `apps.create` or `sessions.open` carries a non-blank `prompt`
     * (whitespace-only is treated as absent). Nothing else is a handoff.
     */
    fun isHandoff(name: String, argsJson: String): Boolean {
        if (name != "apps.create" && name != "sessions.open") return false
        return arg(runCatching { json.parseToJsonElement(argsJson) as? JsonObject }.getOrNull(), "prompt").isNotBlank()
    }

}
