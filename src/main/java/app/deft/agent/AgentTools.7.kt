package app.deft.agent

import android.content.Context
import app.deft.webview.DeftLintEngine
import app.deft.webview.DeftLintFormat
import app.deft.webview.MyAppDebugLog
import app.deft.webview.VerifyScript
import app.deft.workspace.AgentWorkspace
import app.deft.workspace.MergedAppTree
import app.deft.workspace.MyAppsStore
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

class AgentTools(
    val context: Context,
    private val sessionDir: File?,
    /**
     * The tab/app bound to this session.
     * Home-bound sessions ([isHome]) may target another tab instead.
     */
    private val workspaceId: String,
    private val log: AgentLog?,
    /** Matches the lint suppressions recorded by [noteSuppressions]. */
    private val suppressionRe: Regex,
    /** A Home-bound session. */
    private val isHome: Boolean,
    /** Tabs created in this session. */
    private val createdHere: ConcurrentHashMap.KeySetView<String, Boolean>,
    ) {

    /**
     * Lints [tree] and runs [verify] side by side. Lint errors turn the result into a
     * FAIL report ahead of the runtime output; green means no errors and a runtime "ok".
     */
    private suspend fun lintThenVerify(
        tree: MergedAppTree,
        profile: String,
        verify: suspend () -> String,
    ): String {
        val files = DeftLintEngine.collect(tree)
        noteSuppressions(files)
        // Lint runs in a child coroutine while verify runs on this one. coroutineScope waits for
        // both, and a failure in either cancels the other and is rethrown.
        val (lintOut, runtime) = coroutineScope {
            val lint = async { DeftLintEngine.lint(files, profile) }
            val verified = verify()
            lint.await() to verified
        }
        // Null or unparseable lint output counts as no diagnostics, so the result then rests on
        // the runtime output alone.
        val diags = lintOut?.let { runCatching { DeftLintFormat.parse(it) }.getOrNull() } ?: emptyList()
        log?.addLint(diags.count { it.severity == "error" }, diags.count { it.severity == "warn" })
        val errors = diags.filter { it.severity == "error" }
        // Green needs the runtime's first line to be exactly "ok" after trimming; warnings never
        // block it.
        val green = errors.isEmpty() && runtime.lineSequence().firstOrNull()?.trim() == "ok"
        log?.noteVerify(green)
        // Without lint errors the runtime output is returned unchanged, and warnings are not
        // reported.
        if (errors.isEmpty()) return runtime
        return "FAIL\n" + DeftLintFormat.lines(errors, 50) + "\n" + runtime
    }

    /** Records every suppression in [files] as `path:line` (1-based). */
    private fun noteSuppressions(files: Map<String, String>) {
        val agentLog = log ?: return
        val keys = mutableListOf<String>()
        for ((path, text) in files) {
            for (match in suppressionRe.findAll(text)) {
                val line = text.substring(0, match.range.first).count { it == '\n' } + 1
                keys.add("$path:$line")
            }
        }
        agentLog.addSuppressions(keys)
    }

    // --- debugging: app inspection ---

    /** The debug log dump for one app. */
    private fun debugApp(args: JsonObject): String =
        MyAppDebugLog.dump(debugSlug(args))

    /** `apps.preview`: run the given steps against this tab's app. */
    private suspend fun previewApp(args: JsonObject): String {
        // Empty args are passed, so a `slug` in the caller's args never redirects the preview away
        // from the session's own target.
        val slug = debugSlug(JsonObject(emptyMap()))
        if (AgentWorkspace.isHomeSlug(slug)) {
            throw IllegalArgumentException(
                "apps.preview works in an app's tab, not Home")
        }
        val steps = VerifyScript.parseSteps(
            args["steps"], VerifyScript.Mode.PREVIEW)
            ?: throw IllegalArgumentException("steps required (a JSON array of step objects)")
        if (!myApps.hasProject(slug)) {
            throw IllegalArgumentException("this tab has no app yet: write its files first")
        }
        return PreviewRun.run(slug, steps)
    }

    /**
     * Slug resolution for the diagnostics tools: in a Home-bound session the caller
     * may target another tab via `slug`; otherwise the bound workspace is
     * the only (and default) target, and a foreign slug is rejected.
     */
    private fun debugSlug(args: JsonObject): String {
        val given = arg(args, "slug")
        if (isHome) {
            // A blank slug or any Home slug maps to the single "home-canvas" target.
            if (given.isBlank() || AgentWorkspace.isHomeSlug(given)) return "home-canvas"
            return MyAppsStore.requireSlug(given)
        }
        // A blank slug or the bound id itself is accepted; any other slug is rejected.
        if (given.isNotBlank() && given != workspaceId) {
            throw IllegalArgumentException("this tab can only use $workspaceId")
        }
        return workspaceId
    }

    // --- the skill library, loaded on demand ---

    private fun readSkill(raw: String, offset: Int): String {
        val name = raw.trim().removeSuffix(".md")
        // A negative offset is clamped to 0 for both skill and tool-out reads.
        val off = offset.coerceAtLeast(0)
        // A name under the `tool-out/` prefix reads back a saved tool result
        // instead of a shipped skill.
        if (name.startsWith("tool-out/") || name.startsWith("tool-out\\")) {
            // Only the text after the last '/' becomes the id, which then goes through
            // AgentContext.safeId.
            return readToolOut(name.substringAfterLast('/'), off)
        }
        // The name is lowercased before validation, so skill names are case-insensitive.
        val skill = name.lowercase()
        // Reject names that could escape the skills folder.
        if (!Regex("[a-z0-9][a-z0-9._/-]*").matches(skill) ||
            skill.contains("..") || skill.endsWith("/")) {
            throw IllegalArgumentException("invalid skill name")
        }
        val text = skillCandidates(skill).firstNotNullOfOrNull { path ->
            try {
                context.assets.open(path).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                // An IOException means this candidate is absent, and the next path is tried.
                null
            }
        } ?: run {
            // The listing offers `.md` files and extensionless entries such as skill folders.
            val available = context.assets.list("agent/skills")
                ?.filter { it.endsWith(".md") || !it.contains('.') }
                ?.joinToString(", ") { it.removeSuffix(".md") } ?: ""
            throw IllegalArgumentException(
                "unknown skill '$skill'. available: $available")
        }
        return sliceForRead(text, off, skill, "skill.read name=\"$skill\"")
    }

    // Asset paths tried, in order, for a skill name.
    private fun skillCandidates(skill: String): List<String> {
        // The order matters because the first path that opens wins.
        return listOf(
            "agent/skills/$skill.md",
            "agent/skills/$skill",
            "agent/skills/$skill/SKILL.md",
        )
    }

    // -- tool-out read-back --
    //
    // `tool-out/<id>.txt` in the session dir holds a saved tool result; it reads
    // back with the same offset paging as a skill.

    private fun readToolOut(rawId: String, offset: Int): String {
        val dir = sessionDir ?: throw IllegalArgumentException("no session dir")
        val id = AgentContext.safeId(rawId.removeSuffix(".txt"))
        val file = File(dir, "tool-out/$id.txt")
        if (!file.isFile) {
            val available = File(dir, "tool-out")
                .list()?.joinToString(", ") { it.removeSuffix(".txt") } ?: ""
            throw IllegalArgumentException("unknown tool-out '$id'. available: $available")
        }
        return sliceForRead(
            file.readText(), offset,
            label = "tool-out/$id",
            continueHint = "skill.read name=\"tool-out/$id\"",
        )
    }

    // -- paged reads --

    /**
     * Route a paged read: `line` reads from a 1-based start line ([sliceForReadLines]);
     * otherwise `offset` pages by position ([sliceForRead]).
     * Passing both `line` and `offset` is rejected.
     */
    private fun readPaged(args: JsonObject, text: String, tool: String): String {
        val path = req(args, "path")
        val line = arg(args, "line")
        val offsetArg = arg(args, "offset")
        val limit = arg(args, "limit")
        if (line.isNotBlank() && offsetArg.isNotBlank()) {
            throw IllegalArgumentException("pass line or offset, not both")
        }
        // limit is parsed before the mode is chosen, so a bad limit fails in both modes.
        val limitLines = intArg(limit, "limit")
        // Line mode when a start line is given; detected before the offset is parsed.
        val lineStart: Int? = readStartLine(line, offsetArg, limitLines)?.getOrElse {
            throw IllegalArgumentException("line must be a 1-based integer")
        }
        if (lineStart != null) return sliceForReadLines(text, lineStart, limitLines, path, tool)
        val offset = intArg(offsetArg, "offset") ?: 0
        return sliceForRead(text, offset, path, "$tool path=\"$path\"")
    }

    /** Lines of [text] from the 1-based [startLine], up to [limit] lines and the output cap.
     *  The continuation hint names [continueTool]. */
    private fun sliceForReadLines(text: String, startLine: Int, limit: Int?, path: String,
                                  continueTool: String = "files.read"): String {
        if (startLine < 1) throw IllegalArgumentException("line must be >= 1")
        // Splitting on '\n' makes a trailing newline yield an empty last line, so "a\nb\n" has 3
        // lines.
        val all = text.split('\n')
        val startIdx = startLine - 1
        // Starting past the last line returns an end marker, not an error.
        if (startIdx >= all.size) return "[end of $path]"
        val cap = 32512
        // A limit below 1 is raised to 1, and a missing limit means no line limit.
        val maxLines = if (limit == null) Int.MAX_VALUE else limit.coerceAtLeast(1)
        val chunk = StringBuilder()
        var next = startIdx
        var taken = 0
        while (next < all.size && taken < maxLines) {
            val piece = if (taken == 0) all[next] else "\n" + all[next]
            // The first line is always taken, even when it alone exceeds the cap.
            if (chunk.isNotEmpty() && chunk.length + piece.length > cap) break
            chunk.append(piece)
            taken++
            next++
            if (chunk.length >= cap) break
        }
        val shownTo = startIdx + taken
        val more = next < all.size
        return if (more) "$chunk\n\n[$path: lines $startLine-$shownTo of ${all.size}. " +
                "Continue: $continueTool path=\"$path\" line=${next + 1}]"
        else chunk.toString()
    }

    /** A slice of [text] starting at [offset], capped at a fixed size, with a
     *  continuation hint when it doesn't reach the end. */
    private fun sliceForRead(text: String, offset: Int, label: String, continueHint: String): String {
        // Positions are String indices, not encoded bytes. An offset at or past the end yields the
        // end marker.
        if (offset >= text.length) return "[end of $label]"
        val cap = 32512
        // For a 40000-char text at offset 0, the slice ends at 32512 and the hint continues at
        // offset=32512.
        val end = minOf(text.length, offset + cap)
        val slice = text.substring(offset, end)
        return if (end < text.length) "$slice\n\n[$label: bytes $offset-$end of " +
                "${text.length}. Continue: $continueHint offset=$end]" else slice
    }

    /**
     * The Home-editable tabs, from the apps placed on the Home canvas and the tabs
     * created in this session, with a check whether an app's manifest declares a widget.
     */
    private fun homeApps(): Set<String> = AgentTabRules.homeEditable(
        canvas.placedWidgets.value.map { it.app },
        createdHere,
    ) { slug -> runCatching { myApps.readManifest(slug).widget != null }.getOrDefault(false) }
}
