package app.deft.agent

import android.content.Context
import app.deft.webview.AppVerifier
import app.deft.webview.CspPolicy
import app.deft.webview.DeftLintEngine
import app.deft.webview.DeftLintFormat
import app.deft.webview.VerifyScript
import app.deft.workspace.AgentWorkspace
import app.deft.workspace.MergedAppTree
import app.deft.workspace.MyAppsStore
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

class AgentTools(
    private val context: Context,
    private val workspaceId: String,
    private val log: AgentLog? = null,
    /** When true, this agent works on the home canvas tree rather than [workspaceId]. */
    private val isHome: Boolean = false,
) {

    /** The tree the lint/verify passes read: the home canvas on home, the app otherwise. */
    private fun lintTree(): MergedAppTree =
        if (isHome) MergedAppTree(canvas.dir(), null) else myApps.tree(workspaceId)

    // ── Lint feedback ────────────────────────────────────────────────────────────────────

    /**
     * Lint just the file [path] of [tree] and append the findings to [wrote]. A lint failure
     * never breaks the write: [wrote] is returned unchanged instead. [profile] selects the
     * lint rule set, e.g. "app" or "canvas".
     */
    private suspend fun lintNote(tree: MergedAppTree, path: String, wrote: String, profile: String = "app"): String {
        val selection = DeftLintEngine.collectOne(tree, path)
        // An empty selection means there is nothing to lint, so no lint count is logged.
        if (selection.isEmpty()) return wrote
        noteSuppressions(selection)
        // A thrown or null lint result returns the write note unchanged, so lint can never fail a
        // write.
        val output = runCatching { DeftLintEngine.run(context, selection, profile) }.getOrNull() ?: return wrote
        // Output that does not parse counts as no findings, so the log records zero errors and
        // zero warnings and the write note stays bare.
        val findings = runCatching { DeftLintFormat.parse(output) }.getOrDefault(emptyList())
            .filter { it.path in selection.keys }
        log?.addLint(findings.count { it.severity == "error" }, findings.count { it.severity == "warn" })
        val note = DeftLintFormat.lines(findings)
        return if (note.isBlank()) wrote else "$wrote\n$note"
    }

    // ── Component recipes bundled in the app's assets ────────────────────────────────────

    private fun listComponents(): String =
        context.assets.list("deft-components").orEmpty().sorted().joinToString("\n") { id ->
            val name = runCatching {
                val raw = context.assets.open("deft-components/$id/component.json").bufferedReader().use { reader ->
                    reader.readText()
                }
                // A missing or blank name falls back to the folder id, and an unreadable
                // component.json does the same instead of breaking the listing.
                JSONObject(raw).optString("name")
            }.getOrNull().orEmpty()
            "$id\t${name.ifBlank { id }}"
        }

    private fun readComponent(id: String): String {
        // The id must be 1 to 40 lowercase letters, digits or hyphens, so it can hold no slash or
        // dot and cannot leave the deft-components folder.
        require(id.matches(Regex("[a-z0-9-]{1,40}"))) { "invalid component id" }
        return runCatching {
            // A missing recipe shows as "unknown component", the same IllegalArgumentException
            // type as a malformed id.
            context.assets.open("deft-components/$id/RECIPE.md").bufferedReader().use { it.readText() }
        }.getOrElse { throw IllegalArgumentException("unknown component '$id'") }
    }

    // ── App Verify: run the headless in-app verification ─────────────────────────────────

    /**
     * Run the headless Verify pass on the app named in [args], or on the home canvas, and
     * report the findings. Lint runs first through [lintThenVerify], which then runs the
     * WebView pass.
     */
    private suspend fun verifyApp(args: JsonObject): String {
        val slug = debugSlug(args)
        val steps = VerifyScript.parseSteps(args["steps"])
        val bridge = VerifyScript.parseBridge(args["bridge"])
        return if (AgentWorkspace.isHomeSlug(slug)) {
            val tree = MergedAppTree(canvas.dir(), null)
            lintThenVerify(tree, profile = "canvas") {
                AppVerifier.verify(
                    context, "home-canvas", canvas.dir(), entryPath = "./",
                    initialPath = "https://home.app.deft.internal",
                    initialConfigJs = if (steps != null || bridge != null) VerifyScript.bridgeConfigJs(emptyList(), bridge) else null,
                    steps = steps, bridgeEnabled = bridge != null,
                )
            }
        } else {
            // An unknown slug fails here, before any manifest or tree is read.
            if (!myApps.hasProject(slug)) throw IllegalArgumentException("unknown app $slug")
            val manifestJson = myApps.readManifest(slug)
            val tree = myApps.tree(slug)
            val row = repo.getApp(MyAppsStore.webAppId(slug))
            // An app with no installed row is verified under the default CspPolicy.
            val csp = row?.let { repo.cspPolicyFor(it) } ?: CspPolicy()
            // No network origins when the app isn't installed and web access is off.
            val netOrigins = if (row == null && !webEnabled) emptyList() else netOriginsFor(slug)
            lintThenVerify(tree, profile = "app") {
                AppVerifier.verify(
                    context, MyAppsStore.webAppId(slug), tree, entryPath = "index.html",
                    initialPath = "/$slug", csp = csp, allowedOrigins = netOrigins,
                    manifestJson = manifestJson, apiLevel = "build",
                    steps = steps, bridgeEnabled = bridge != null,
                )
            }
        }
    }
}
