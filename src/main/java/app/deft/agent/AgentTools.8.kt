package app.deft.agent

import android.content.Context
import android.os.SystemClock
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.NetFetchSpec
import app.deft.bridge.modules.NetFetchClient
import app.deft.workspace.AppHistory
import app.deft.workspace.MyAppsStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

class AgentTools(
    private val context: Context,
    /** The slug this agent edits, or "" for Home. */
    private val workspaceId: String,
    /** Optional run log. */
    private val log: AgentLog? = null,
) {
    private val isHome: Boolean = workspaceId.isEmpty()

    private suspend fun localFiles(name: String, args: JsonObject): String? {
        // Returns null for any tool this method does not handle: every call outside Home, and
        // every name without the "files." prefix.
        if (!isHome || !name.startsWith("files.")) return null
        // files.*: the Home agent's file tools. The path (or the glob/pattern
        // for files.grep/files.glob) names the app and the file inside it.
        val path = arg(args, "path")
        // files.glob and files.grep take the app from their pattern or glob argument, not from
        // path. If no app can be resolved, the call is left unhandled (null).
        val ref = when (name) {
            "files.glob" -> AgentTabRules.localRef(arg(args, "pattern"), homeApps())
            "files.grep" -> AgentTabRules.localRef(arg(args, "glob"), homeApps())
            else -> AgentTabRules.localRef(path, homeApps())
        } ?: return null
        val fileSlug = ref.slug
        val target = ref.rel
        return when (name) {
            "files.list" -> myApps.list(target, fileSlug)
            "files.read" -> readPaged(
                args, myApps.read(
                    target,
                    fileSlug,
                ), "files.read"
            )
            "files.write" -> {
                // The file's current state is recorded before the write, under the log's session
                // id or "default" when there is no log.
                AppHistory.remember(context, myApps.mutationRoot(fileSlug), target, log?.sessionId ?: "default")
                myApps.write(target, req(args, "content"), fileSlug)
                lintNote(myApps.tree(fileSlug), target, "wrote $path", "app")
            }
            "files.edit" -> {
                AppHistory.remember(context, myApps.mutationRoot(fileSlug), target, log?.sessionId ?: "default")
                // The content is read before and after the edit so that editSummary can describe
                // the change.
                val before = myApps.read(target, fileSlug)
                myApps.edit(target, reqOld(args), arg(args, "new_string"), fileSlug)
                lintNote(
                    myApps.tree(fileSlug),
                    target,
                    AgentContext.editSummary(path, before, myApps.read(target, fileSlug)),
                    "app",
                )
            }
            "files.delete" -> {
                AppHistory.remember(context, myApps.mutationRoot(fileSlug), target, log?.sessionId ?: "default")
                myApps.delete(target, fileSlug)
                "deleted $path"
            }
            "files.glob" -> myApps.glob(target.takeIf { it != "." } ?: "**/*", fileSlug)
            "files.grep" -> myApps.grep(
                req(args, "pattern"), target.takeIf { it != "." },
                arg(args, "context").toIntOrNull() ?: 2, fileSlug,
            )
            else -> null
        }
    }

    /** Declared network origins for [slug]: the installed app's when there
     *  is one, otherwise those in its workspace manifest. */
    private suspend fun netOriginsFor(slug: String): List<String> {
        // The installed app's origins take precedence over the workspace manifest's.
        val live = repo.getApp(MyAppsStore.webAppId(slug))
        if (live != null) return repo.networkFor(live)
        return myApps.readManifest(slug).network
    }

    // Refuses the call once the web call rate limit is reached.
    private fun checkWebRate() {
        if (!AgentWeb.allowCall(SystemClock.elapsedRealtime())) {
            throw IllegalArgumentException("at most 30 web calls a minute; try again shortly")
        }
    }

    private suspend fun webFetch(raw: String): String {
        val target = NetFetchSpec.parseUrl(raw)
            ?: throw IllegalArgumentException("url must be an https URL without a user name")
        checkWebRate()
        // Open fetch with no declared list, so any URL accepted by parseUrl may be fetched.
        return fetchForModel("web_fetch", target, emptyList(), open = true, slug = null)
    }

    private suspend fun netTest(slugArg: String, raw: String, methodRaw: String): String {
        // A blank app falls back to this tab's workspace. From Home, an app must be named.
        val slug = slugArg.ifBlank {
            if (isHome) throw IllegalArgumentException("app required from Home") else workspaceId
        }
        if (!isHome && slug != workspaceId) throw IllegalArgumentException("this tab can only use $workspaceId")
        if (!myApps.hasProject(slug)) throw IllegalArgumentException("unknown app $slug")
        val target = NetFetchSpec.parseUrl(raw)
            ?: throw IllegalArgumentException("url must be an https URL without a user name")
        val method = NetFetchSpec.method(methodRaw)
            ?: throw IllegalArgumentException("method must be GET or HEAD")
        val listed = netOriginsFor(slug)
        // An app that is not applied yet may need the user's web consent
        // before its declared sites are read.
        val live = repo.getApp(MyAppsStore.webAppId(slug))
        // The third argument is true when the app has no installed copy.
        if (AgentWeb.needsConsent("net.test", webEnabled, live == null)) {
            throw IllegalArgumentException(
                "$slug is not applied yet: reading its sites needs \"Let the agent read the web\" (the user turns it on from the Apply card)",
            )
        }
        // Only the app's declared origins may be fetched here.
        if (!NetFetchSpec.originAllowed(target, listed, false))
            throw IllegalArgumentException(
                "${target.origin} is not a declared network origin of $slug (declared: ${listed.joinToString().ifBlank { "none" }})",
            )
        // The rate check comes after every argument check, so a call refused for bad input never
        // reaches it.
        checkWebRate()
        return fetchForModel("net_test", target, listed, open = false, slug = slug, method = method)
    }

    /**
     * One NetFetchClient call from the agent. Logs what happened (error
     * codes or status and size, never bodies).
     */
    private suspend fun fetchForModel(
        event: String,
        target: NetFetchSpec.Target,
        listed: Collection<String>,
        open: Boolean,
        slug: String?,
        method: String = "GET",
    ): String {
        val outcome = NetFetchClient.fetch(target, method, "text", emptyMap(), listed, open, false)
        if (outcome is BridgeOutcome.Err) {
            log?.event(
                event,
                buildJsonObject {
                    put("host", JsonPrimitive(target.host))
                    if (slug != null) put("app", JsonPrimitive(slug))
                    put("error", JsonPrimitive(outcome.code))
                },
            )
            throw IllegalArgumentException(outcome.message)
        }
        // A successful fetch must yield a JSON object.
        val v = (outcome as BridgeOutcome.Ok).value as? JsonObject
            ?: throw IllegalStateException("bad fetch result")
        log?.event(
            event,
            buildJsonObject {
                put("host", JsonPrimitive(target.host))
                if (slug != null) put("app", JsonPrimitive(slug))
                // A missing status is logged as 0.
                put("status", v["status"] ?: JsonPrimitive(0))
                // Logs the body's string length, not its encoded size: "héllo" logs 5. The value
                // is 0 when the body is absent or not a string.
                put("bytes", JsonPrimitive((v["body"] as? JsonPrimitive)?.contentOrNull?.length ?: 0))
            },
        )
        return AgentWeb.render(target.host, v)
    }
}
