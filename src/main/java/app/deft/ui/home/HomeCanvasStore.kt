/*
 * Keeps a folder of web files on disk as the Home canvas and offers file operations on it. Each
 * path goes through resolve, which keeps it inside the canonical folder, and most operations first
 * call ensureSeeded. That call writes the bundled defaults when index.html is missing, or runs a
 * one-time legacy upgrade when it is present. write, edit, delete, reset and refresh end in bump,
 * which rescans the HTML files for widget placements and then increments the revision that
 * startUrl puts into the URL.
 */
package app.deft.ui.home

import android.util.Log
import app.deft.workspace.DeftPaths
import app.deft.workspace.WorkspaceFiles
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Home screen canvas: a `home-canvas` folder of plain web files (HTML/CSS/JS), with
 * operations to list, read, write, edit, delete, grep and glob them.
 */
class HomeCanvasStore(private val root: File) {

    /**
     * Starts at 0 and only bump raises it, so seeding and the legacy upgrade leave it unchanged.
     */
    private val _revision = MutableStateFlow(0)

    /** Bumps after every change. */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * Widget placements parsed by [CanvasWidgets] from every HTML file in the canvas,
     * recomputed on every change.
     */
    private val _placedWidgets = MutableStateFlow<List<WidgetPlacement>>(emptyList())
    val placedWidgets: StateFlow<List<WidgetPlacement>> = _placedWidgets.asStateFlow()

    /**
     * Runs before any seeding, so on an empty folder the list stays empty until the first bump.
     */
    init {
        // Seed the widget placements from disk; `_revision` still starts at 0.
        _placedWidgets.value = scanPlacements()
    }

    /**
     * Computed again on every call, not cached; resolve and delete compare canonical paths against
     * it.
     */
    fun dir(): File = root.canonicalFile

    /** Write the bundled defaults if `index.html` is missing; otherwise upgrade legacy files. */
    fun ensureSeeded() {
        // Only index.html decides the branch. If it is missing, writeBundled overwrites every
        // default file, including ones the user edited.
        val index = File(dir(), "index.html")
        if (index.isFile) {
            upgradeLegacyStyles()
            return
        }
        writeBundled()
    }

    /**
     * Replaces bundled files with the current defaults only when their bytes still match a
     * known legacy fingerprint, so user edits are preserved. Checked once per instance.
     */
    @Volatile
    private var upgradeChecked = false

    /**
     * The flag is set before the loop, so files that fail are not retried for the life of this
     * instance.
     */
    private fun upgradeLegacyStyles() {
        if (upgradeChecked) {
            return
        }
        upgradeChecked = true
        for (name in HomeCanvasDefaults.files.keys) {
            // Each file's failure is logged and skipped, so one bad file does not block the
            // others.
            runCatching { upgradeLegacyFile(name) }
                .onFailure { Log.w("HomeCanvasStore", "upgrade skipped: $name", it) }
        }
    }

    private fun upgradeLegacyFile(name: String) {
        // Names with no fingerprint entry are never upgraded.
        val known = LEGACY_SHA256[name] ?: return
        val file = File(dir(), name)
        // A missing file, or one above the size cap, is left alone rather than read into memory.
        if (!file.isFile || file.length() > MAX_BYTES) {
            return
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "".format(it) }
        // Only an exact fingerprint match is replaced, so any user edit changes the hash and keeps
        // the file.
        if (digest !in known) {
            return
        }
        val next = HomeCanvasDefaults.files.getValue(name)
        // The new content is written to a sibling temp file and then moved into place atomically,
        // so readers see the old or new file, never half of one. The finally block removes the
        // temp file if the move failed.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            tmp.writeText(next.trimIndent() + "\n")
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            tmp.delete()
        }
    }

    /** Wipe all of `home-canvas` and rewrite the bundled defaults. */
    fun reset() {
        val d = dir()
        if (d.exists()) {
            // The first child that cannot be deleted throws, which leaves the folder partly
            // cleared with no defaults rewritten.
            d.listFiles()?.forEach { child ->
                if (!child.deleteRecursively()) {
                    throw IllegalStateException("could not reset ${child.path}")
                }
            }
        }
        writeBundled()
        bump()
    }

    fun list(relative: String): String {
        ensureSeeded()
        // A blank path lists the canvas root.
        val d = resolve(if (relative.isBlank()) "." else relative)
        if (!d.isDirectory) {
            throw IllegalArgumentException("not a directory")
        }
        val base = d.canonicalFile
        val rows = ArrayList<String>()
        // walkTopDown yields the base folder first, and that entry is skipped.
        base.walkTopDown().forEach { f ->
            if (f.canonicalFile == base) {
                return@forEach
            }
            val rel = f.relativeTo(base).path.replace('\\', '/')
            if (rel.isEmpty()) {
                return@forEach
            }
            // Directories get a trailing slash. Files get two spaces and their byte length, for
            // example "main.js  2048".
            rows += if (f.isDirectory) "$rel/" else "$rel  ${f.length()}"
        }
        rows.sort()
        if (rows.isEmpty()) {
            return "empty"
        }
        val lines = 200
        return if (rows.size <= lines) {
            rows.joinToString("\n")
        } else {
            // For example, 250 rows give the first 200 followed by "… truncated (50 more)".
            rows.take(lines).joinToString("\n") + "\n… truncated (${rows.size - lines} more)"
        }
    }

    fun read(relative: String): String {
        ensureSeeded()
        val f = resolve(relative)
        if (!f.isFile) {
            throw IllegalArgumentException("not a file")
        }
        // The size is checked before readText, so an oversized file is never loaded.
        if (f.length() > MAX_BYTES) {
            throw IllegalArgumentException("file too large")
        }
        return f.readText()
    }

    fun write(relative: String, content: String) {
        ensureSeeded()
        val rel = DeftPaths.parse(relative)
        val f = resolve(rel.normalized)
        // Overwriting an existing file does not count as adding, so the budget check only blocks
        // new files.
        val adding = !f.isFile
        DeftPaths.requireFileBudget(DeftPaths.countFiles(dir()), adding)
        val bytes = content.toByteArray(Charsets.UTF_8)
        // The limit is measured in UTF-8 bytes, not characters, and it is checked before mkdirs,
        // so a rejected write creates no folders.
        DeftPaths.requireContentSize(rel, bytes.size)
        f.parentFile?.mkdirs()
        f.writeBytes(bytes)
        bump()
    }

    fun edit(relative: String, old: String, new: String) {
        // An empty snippet would match at every position, so it is refused up front.
        if (old.isEmpty()) {
            throw IllegalArgumentException("old_string required")
        }
        ensureSeeded()
        val f = resolve(relative)
        if (!f.isFile) {
            throw IllegalArgumentException("not a file")
        }
        val text = f.readText()
        val first = text.indexOf(old)
        if (first < 0) {
            throw IllegalArgumentException(
                "old_string not found in $relative (${text.length}B). " +
                    "Copy the snippet from canvas.read/grep exactly.",
            )
        }
        // The second search starts after the end of the first match, so overlapping repeats count
        // once. For example, "aa" in "aaa" is found at 0, the search from 2 finds nothing, and the
        // edit goes ahead.
        if (text.indexOf(old, first + old.length) >= 0) {
            throw IllegalArgumentException(
                "old_string matches more than once in $relative. " +
                    "Add surrounding lines so it matches once.",
            )
        }
        // The String overload of replaceFirst matches literally, and the uniqueness checks above
        // make it hit the same spot that was found.
        val next = text.replaceFirst(old, new)
        val rel = DeftPaths.parse(relative)
        // The size check runs on the edited text before anything is written.
        DeftPaths.requireContentSize(rel, next.toByteArray(Charsets.UTF_8).size)
        f.writeText(next)
        bump()
    }

    fun delete(relative: String) {
        ensureSeeded()
        val f = resolve(relative)
        val base = dir()
        if (f.canonicalFile == base) {
            throw IllegalArgumentException("cannot delete canvas root")
        }
        if (!f.exists()) {
            throw IllegalArgumentException("not found")
        }
        if (f.isDirectory) {
            // Only empty directories can be removed. Deletion is never recursive.
            if (f.listFiles()?.isNotEmpty() == true) {
                throw IllegalArgumentException("directory not empty")
            }
            if (!f.delete()) {
                throw IllegalStateException("delete failed")
            }
        } else if (!f.delete()) {
            throw IllegalStateException("delete failed")
        }
        bump()
    }

    fun grep(pattern: String, glob: String?, context: Int = 2): String {
        ensureSeeded()
        // Context is clamped to 0..20 lines on each side.
        val ctx = context.coerceIn(0, 20)
        val (p, literal) = WorkspaceFiles.compileGrep(pattern)
        val root = dir()
        val blocks = ArrayList<String>()
        val skipped = ArrayList<String>()
        var extra = 0
        walk(root, glob) { rel, f ->
            if (!f.isFile) {
                return@walk
            }
            if (f.length() > MAX_BYTES) {
                skipped += "skipped too large: $rel (${WorkspaceFiles.formatSize(f.length())})"
                return@walk
            }
            // A file that cannot be read is skipped without any note in the output.
            val lines = runCatching { f.readText().split(*charArrayOf()) }.getOrNull() ?: return@walk
            for (i in lines.indices) {
                if (!p.matcher(lines[i]).find()) continue
                // The cap is 40 blocks across all files combined. Later hits are only counted.
                if (blocks.size >= 40) {
                    extra++
                    continue
                }
                blocks += WorkspaceFiles.grepHitBlock(rel, lines, i, ctx)
            }
        }
        val body =
            if (blocks.isEmpty()) {
                "no matches"
            } else if (ctx > 0) {
                // With context lines, blocks are separated by "--" so neighbouring hits stay
                // distinct.
                blocks.joinToString("\n--\n")
            } else {
                blocks.joinToString("\n")
            }
        val footer = mutableListOf<String>()
        if (literal) {
            footer += "[treated as literal: invalid regex]"
        }
        if (extra > 0) {
            footer += "$extra more matches. Narrow pattern or glob."
        }
        // The footer order is the literal-pattern note, then the overflow count, then the skipped
        // oversized files.
        footer.addAll(skipped)
        if (footer.isEmpty()) {
            return body
        }
        return body + "\n" + footer.joinToString("\n")
    }

    fun glob(pattern: String): String {
        ensureSeeded()
        val out = ArrayList<String>()
        // The glob is matched against slash-separated paths relative to the canvas root.
        // Directories are left out.
        walk(dir(), pattern) { rel, f ->
            if (f.isFile) {
                out += rel
            }
        }
        val text = out.sorted().joinToString("\n")
        return if (text.isBlank()) "no files" else text
    }

    /** Resolve a canvas-relative path, refusing anything that escapes the folder. */
    fun resolve(relative: String): File {
        val base = dir()
        // Creating the base folder here means every caller can count on it existing.
        base.mkdirs()
        val clean = relative.trim().trimStart(*charArrayOf())
        // An empty path or "." means the canvas root itself.
        if (clean.isEmpty() || clean == ".") {
            return base
        }
        val rel = DeftPaths.parse(clean)
        // Canonicalizing resolves ".." and symlinks, so a link that points outside the folder also
        // fails the prefix check.
        val f = File(base, rel.normalized).canonicalFile
        if (!f.path.startsWith(base.path)) {
            throw IllegalArgumentException("path escapes canvas")
        }
        return f
    }

    private fun writeBundled() {
        val d = dir()
        // mkdirs returns false when the folder already exists, hence the second check.
        if (!d.mkdirs() && !d.isDirectory) {
            throw IllegalStateException("could not create ${d.path}")
        }
        for ((name, content) in HomeCanvasDefaults.files) {
            // Uses the same trimIndent-plus-newline form as the upgrade path.
            File(d, name).writeText(content.trimIndent() + "\n")
        }
    }

    /** Recompute the widget placements and bump the revision; see [bump]. */
    fun refresh() {
        bump()
    }

    private fun bump() {
        // Recompute BEFORE bumping the revision so a collector that reacts to the revision
        // bump always reads an already-current widget list.
        _placedWidgets.value = scanPlacements()
        // The increment happens last, after the widget list is stored.
        _revision.value = _revision.value + 1
    }

    /**
     * Every HTML file under the canvas within [MAX_BYTES], run through
     * [CanvasWidgets.placements].
     */
    private fun scanPlacements(): List<WidgetPlacement> {
        // Returns empty when the folder does not exist yet, for example during init before
        // seeding.
        val base = dir()
        if (!base.isDirectory) {
            return emptyList()
        }
        val out = ArrayList<WidgetPlacement>()
        base.walkTopDown().forEach { f ->
            if (!f.isFile || !f.name.endsWith(".html", ignoreCase = true)) {
                return@forEach
            }
            if (f.length() > MAX_BYTES) {
                return@forEach
            }
            // Placements are appended in walk order, file after file.
            out += CanvasWidgets.placements(f.readText())
        }
        return out
    }

    private fun walk(root: File, glob: String?, each: (rel: String, f: File) -> Unit) {
        root.walkTopDown().forEach { f ->
            val rel = f.relativeTo(root).path.replace('\\', '/')
            if (rel == "." || rel.isEmpty()) {
                return@forEach
            }
            // A null glob accepts every entry.
            if (glob != null && !WorkspaceFiles.globMatches(rel, glob)) {
                return@forEach
            }
            each(rel, f)
        }
    }

    companion object {
        /** The Home canvas's slug. */
        const val SLUG = "home-canvas"

        /** The URL the Home canvas is opened at, stamped with [revision]. */
        fun startUrl(revision: Int): String {
            // For example, revision 3 gives ORIGIN + "/?r=3", so each bump yields a new URL.
            return "$ORIGIN/?r=$revision"
        }

        /** The Home canvas's origin. */
        const val ORIGIN = "https://home.app.deft.internal"

        /** The active policy's file-size cap, re-read on each use. */
        val MAX_BYTES: Long
            get() = DeftPaths.active.maxTextBytes

        /**
         * SHA-256 fingerprints of legacy bundled files, so [upgradeLegacyStyles] replaces
         * only untouched legacy files.
         */
        private val LEGACY_SHA256: Map<String, Set<String>> = mapOf(
            "index.html" to
                setOf(
                    "",
                    "",
                ),
            "styles.css" to
                setOf(
                    "",
                    "",
                    "",
                ),
            "main.js" to setOf(""),
        )
    }
}
