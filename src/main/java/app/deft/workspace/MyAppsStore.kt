/*
 * Keeps local app workspaces, one directory per slug under the storage root, and publishes the
 * open slug and a preview revision counter as state flows. File operations (read, write, edit,
 * delete, list, grep, glob) resolve paths inside a project directory. For apps with a pinned
 * signing key, reads, writes and deletes go through an overlay directory instead of the project
 * tree. Package installs take two steps: prepareInstall verifies the bytes and checks the key and
 * version against the pinned records. commitInstall then extracts to staging, snapshots the old
 * tree for rollback, swaps directories and records the new key and version.
 */
package app.deft.workspace

import android.content.Context

import app.deft.background.PeriodicTriggers
import app.deft.registry.DeftManifestParser
import app.deft.ui.handlers.HandlerAliases

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.security.NoSuchAlgorithmException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

/**
 * App workspaces on local storage, one directory per slug.
 *
 * Apps are identified as `myapp:<slug>`.
 */
class MyAppsStore(private val context: Context) {

    /**
     * Persists which app is open: open writes the slug here, close deletes the file, and
     * readCurrent reads it at construction.
     */
    private val currentFile = File(context.filesDir, "config/myapp.current")
    /**
     * Kotlin runs property initializers in declaration order, so currentFile must stay declared
     * above this line or readCurrent would see it uninitialised.
     */
    private val _currentSlug = MutableStateFlow(readCurrent())
    val currentSlug: StateFlow<String?> = _currentSlug.asStateFlow()

    /**
     * Counter starting at 0. Write, edit, delete, install, fork, import, reset and rollback
     * increment it through bumpPreview; observers react to the change, not the number.
     */
    private val _previewRevision = MutableStateFlow(0)
    val previewRevision: StateFlow<Int> = _previewRevision.asStateFlow()

    /**
     * Evaluated on every call rather than cached, so each operation uses whatever
     * StorageMigration.localRoot returns at that moment.
     */
    fun root(): File = StorageMigration.localRoot(context)

    /** Canonical per-project dir. [slug] must be a valid slug. */
    fun projectDir(slug: String): File {
        // Canonicalising resolves symlinks and dot segments; resolve later compares candidate
        // paths against this canonical form.
        val clean = requireSlug(slug)
        return File(root(), clean).canonicalFile
    }

    /**
     * Any exception, including an invalid slug, becomes false instead of propagating, which lets
     * fork probe candidate names in a loop.
     */
    fun hasProject(slug: String): Boolean =
        runCatching { File(projectDir(slug), "manifest.json").isFile }.getOrDefault(false)

    fun listProjects(): List<ProjectInfo> {
        val base = root()
        if (!base.isDirectory) return emptyList()
        // listFiles returns null on an I/O error; the trailing elvis turns that into an empty
        // list. Only directories with slug-shaped names that contain manifest.json are listed.
        return base.listFiles()
            ?.filter { it.isDirectory && SLUG.matches(it.name) && File(it, "manifest.json").isFile }
            ?.map { dir ->
                val slug = dir.name
                // If readManifest throws for one project, its name falls back to the slug so a
                // broken manifest does not hide the others.
                ProjectInfo(
                    slug,
                    runCatching { readManifest(slug).name }.getOrNull() ?: slug,
                    dir,
                )
            }
            ?.sortedBy { it.slug }
            ?: emptyList()
    }

    /**
     * Scaffolds manifest.json, index.html, app.css and main.js. It neither makes the app current
     * nor bumps the preview revision.
     */
    fun create(slug: String): ProjectInfo {
        val clean = requireSlug(slug)
        val dir = projectDir(clean)
        // An existing directory is refused even when empty, unlike prepareInstall and importZip,
        // which accept empty directories.
        if (dir.exists()) throw IllegalArgumentException("app $clean already exists")
        // mkdirs returns false when the directory cannot be created; error throws
        // IllegalStateException with the path.
        if (!dir.mkdirs()) error("could not create ${dir.path}")
        File(dir, "manifest.json").writeText(
            """$clean",
              "name": "$clean",
              "version": "0.1.0",
              "profile": "myapp",
              "start_url": "./index.html",
              "capabilities": [],
              "network": []
            }
            """.trimIndent() + "\n",
        )
        File(dir, "index.html").writeText(
            """
            <!DOCTYPE html>
            <html lang="en">
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover" />
              <title>$clean</title>
              <link rel="stylesheet" href="/_deft/v1/base.css" />
              <link rel="stylesheet" href="/_deft/v1/tokens.css" />
              <link rel="stylesheet" href="/_deft/v1/components.css" />
              <link rel="stylesheet" href="/_deft/v1/theme.css" />
              <link rel="stylesheet" href="./app.css" />
              <script type="module" src="./main.js"></script>
            </head>
            <body>
              <!-- app root -->
              <div id="app"></div>
            </body>
            </html>
            """.trimIndent() + "\n",
        )
        File(dir, "app.css").writeText(
            """
            /* page layout — keep clear of notch, camera cutout, and home indicator */
            :root {
              font-family: system-ui, sans-serif;
            }
            html {
              height: 100%;
            }
            body {
              margin: 0;
              min-height: 100dvh;
              box-sizing: border-box;
              padding-top: env(safe-area-inset-top, 0px);
              padding-right: env(safe-area-inset-right, 0px);
              padding-bottom: env(safe-area-inset-bottom, 0px);
              padding-left: env(safe-area-inset-left, 0px);
            }
            #app {
              padding: 1rem;
              box-sizing: border-box;
            }
            """.trimIndent() + "\n",
        )
        File(dir, "main.js").writeText(
            """
            import { html, render } from '/_deft/v1/dom.js';
            const root = document.getElementById('app');
            render(root, html`<main class="deft-stack"><h1>$clean</h1><p>Edit this app from the launcher agent.</p></main>`);
            """.trimIndent() + "\n",
        )
        // Name equals the slug because the scaffold writes no other name.
        return ProjectInfo(clean, clean, dir)
    }

    /**
     * Only a project with manifest.json can become current. The slug is written to disk before the
     * flow changes, so a store constructed later reads the same value.
     */
    fun open(slug: String) {
        val clean = requireSlug(slug)
        val dir = projectDir(clean)
        if (!File(dir, "manifest.json").isFile) throw IllegalArgumentException("unknown app $clean")
        // The config directory may not exist yet on first use.
        currentFile.parentFile?.mkdirs()
        currentFile.writeText(clean)
        _currentSlug.value = clean
    }

    /**
     * Safe to call repeatedly: a missing file is skipped and the flow is simply set to null again.
     */
    fun close() {
        if (currentFile.exists()) currentFile.delete()
        _currentSlug.value = null
    }

    /** The app's pinned signing key, or null if it was not installed from a package. */
    fun pinnedKey(slug: String): String? {
        // Key files live under filesDir/deft/keys, outside the project directory. Their presence
        // is also the test overlayDirIfPackaged uses to treat an app as packaged.
        val pin = File(context.filesDir, "deft/keys/${requireSlug(slug)}")
        return if (pin.isFile) pin.readText() else null
    }

    /**
     * Removes the project directory first, then the overlay, overlay metadata, pinned key,
     * recorded version, rollback snapshot and its key. The results of those later deletes are
     * ignored.
     */
    fun deleteProject(slug: String) {
        val clean = requireSlug(slug)
        val dir = projectDir(clean)
        if (!dir.exists()) throw IllegalArgumentException("unknown app $clean")
        // Closing first keeps currentSlug from pointing at a project that no longer exists.
        if (_currentSlug.value == clean) close()
        if (!dir.deleteRecursively()) {
            error("could not delete ${dir.path}")
        }
        val overlay = OverlayStore.dir(context, webAppId(clean))
        overlay.deleteRecursively()
        OverlayStore.metaFile(overlay).delete()
        File(context.filesDir, "deft/keys/$clean").delete()
        File(context.filesDir, "deft/keys/$clean.version").delete()
        File(context.filesDir, "deft/rollback/$clean").deleteRecursively()
        File(context.filesDir, "deft/rollback/$clean.key").delete()
        // Reclaim dependency blobs that may no longer be referenced; failures are ignored.
        runCatching { DepStore.sweep(context) }
    }

    /**
     * The overlay manifest can only add capabilities; name, start URL, network and widget always
     * come from the base. Example: base [a, b] with overlay [b, c] gives [a, b, c]. An unparseable
     * overlay manifest is ignored.
     */
    fun readManifest(slug: String): ParsedManifest {
        val base = parseManifestFile(File(projectDir(slug), "manifest.json"))
        val overlayManifest = File(OverlayStore.dir(context, webAppId(slug)), "manifest.json")
        if (!overlayManifest.isFile) return base
        val override = runCatching { parseManifestFile(overlayManifest) }.getOrNull() ?: return base
        return base.copy(
            capabilities = (base.capabilities + override.capabilities).distinct(),
        )
    }

    /**
     * Packaged apps mutate their overlay, while scaffolded projects mutate the project directory
     * itself.
     */
    fun mutationRoot(slug: String): File =
        overlayDirIfPackaged(slug) ?: projectDir(slug)

    fun tree(slug: String): MergedAppTree = MergedAppTree.of(context, projectDir(slug), webAppId(slug))

    /** Overlay root for packaged apps; null for scaffolded projects that write directly. */
    private fun overlayDirIfPackaged(slug: String): File? {
        val clean = requireSlug(slug)
        // No pinned key file means scaffolded, so the caller writes straight into the project
        // directory.
        if (!File(context.filesDir, "deft/keys/$clean").isFile) return null
        return OverlayStore.dir(context, webAppId(clean))
    }

    private fun parseManifestFile(file: File): ParsedManifest {
        if (!file.isFile) throw IllegalArgumentException("missing manifest.json")
        val raw = file.readText()
        val parsed = try {
            // Any throwable from the parser is rethrown as IllegalArgumentException, keeping the
            // parser's message when it has one.
            DeftManifestParser.parse(raw)
        } catch (err: Throwable) {
            throw IllegalArgumentException(err.message ?: "manifest.json must use catalog capability ids")
        }
        // Only the first element of each capability pair is kept as the capability id.
        return ParsedManifest(
            parsed.name,
            parsed.startUrl,
            parsed.capabilities.map { it.first },
            parsed.network,
            parsed.widget,
        )
    }

    /**
     * Resolve a workspace-relative [relative] path inside the project of [slug].
     * Rejects paths that escape the workspace.
     */
    fun resolve(relative: String, slug: String): File {
        // Used by the direct (non-overlay) paths of read, write, edit, delete and list.
        val root = projectDir(slug)
        val trimmed = relative.trim().trimStart(*charArrayOf())
        // Blank input or "." maps to the project root without going through DeftPaths.parse.
        if (trimmed.isEmpty() || trimmed == ".") return root
        // Canonicalising after joining resolves ".." segments and symlinks before the containment
        // check below.
        val candidate = File(root, DeftPaths.parse(trimmed).normalized).canonicalFile
        if (!candidate.path.startsWith(root.path)) {
            throw IllegalArgumentException("path escapes workspace")
        }
        return candidate
    }

    fun list(relative: String, slug: String): String {
        // A blank path lists the whole project.
        val dir = resolve(relative.ifBlank { "." }, slug)
        if (!dir.isDirectory) throw IllegalArgumentException("not a directory")
        val base = dir.canonicalFile
        val rows = ArrayList<String>()
        base.walkTopDown().forEach { file ->
            if (file.canonicalFile == base) return@forEach
            val rel = file.relativeTo(base).path.replace('\\', '/')
            if (rel.isEmpty()) return@forEach
            // Directories end with "/", and files carry their byte size after two spaces, e.g.
            // "css/" and "css/app.css  120".
            rows.add(if (file.isDirectory) "$rel/" else "$rel  ${file.length()}")
        }
        // Rows are sorted as plain strings after the walk, so the output order does not depend on
        // filesystem order.
        rows.sort()
        if (rows.isEmpty()) return "empty"
        // Listing is capped; the remainder is summarised in a trailing line.
        val cap = 200
        return if (rows.size <= cap) {
            rows.joinToString("\n")
        } else {
            // Example: 250 rows yield the first 200 sorted rows followed by "… truncated (50
            // more)".
            rows.take(cap).joinToString("\n") + "\n\u2026 truncated (${rows.size - cap} more)"
        }
    }

    /**
     * For packaged apps, a path recorded as deleted in the overlay reports "not a file" even when
     * the base still has it, and an overlay copy wins over the base. Otherwise the project tree is
     * read.
     */
    fun read(relative: String, slug: String): String {
        val overlay = overlayDirIfPackaged(slug)
        if (overlay != null) {
            val rel = DeftPaths.parse(relative).normalized
            if (OverlayStore.deleted(overlay).contains(rel)) throw IllegalArgumentException("not a file")
            val over = File(overlay, rel)
            if (over.isFile) {
                // The same MAX_BYTES cap applies to overlay and base files.
                if (over.length() > MAX_BYTES) throw IllegalArgumentException("file too large")
                return over.readText()
            }
        }
        val target = resolve(relative, slug)
        if (!target.isFile) throw IllegalArgumentException("not a file")
        if (target.length() > MAX_BYTES) throw IllegalArgumentException("file too large")
        return target.readText()
    }

    /**
     * The packaged path records a base hash with the overlay copy. The direct path enforces the
     * file budget and creates parent directories.
     */
    fun write(relative: String, content: String, slug: String) {
        val normalized = DeftPaths.parse(relative)
        val overlay = overlayDirIfPackaged(slug)
        if (overlay != null) {
            val bytes = content.toByteArray(Charsets.UTF_8)
            DeftPaths.requireContentSize(normalized, bytes.size)
            // The base hash comes from the first overlay write of this path and is carried over on
            // later writes. It is null when the base has no such file.
            val prior = OverlayStore.read(overlay).files[normalized.normalized]
            val baseHash = if (prior != null) {
                prior.baseSha256
            } else {
                val base = File(projectDir(slug), normalized.normalized)
                if (base.isFile) OverlayStore.sha256(base) else null
            }
            OverlayStore.writeFile(overlay, normalized.normalized, bytes, baseHash, "")
            bumpPreview()
            notifyManifestWritten(normalized.normalized, slug)
            return
        }
        val target = resolve(normalized.normalized, slug)
        // adding tells requireFileBudget whether this write creates a new file rather than
        // overwriting one.
        val adding = !target.isFile
        val root = projectDir(slug)
        DeftPaths.requireFileBudget(DeftPaths.countFiles(root), adding)
        val bytes = content.toByteArray(Charsets.UTF_8)
        DeftPaths.requireContentSize(normalized, bytes.size)
        // Writing a nested path creates any missing parent directories.
        target.parentFile?.mkdirs()
        target.writeBytes(bytes)
        bumpPreview()
        notifyManifestWritten(normalized.normalized, slug)
    }

    /**
     * Only the root manifest.json matches, since the normalized path must equal that name exactly.
     * Writing it schedules a sync of periodic triggers for the slug and of handler aliases.
     */
    private fun notifyManifestWritten(normalized: String, slug: String) {
        if (normalized == "manifest.json") {
            PeriodicTriggers.syncSlugSoon(context, slug)
            HandlerAliases.syncSoon(context)
        }
    }

    /** Zip the project tree into [out]. */
    @Throws(FileNotFoundException::class)
    fun exportZip(slug: String, out: OutputStream) {
        // Exports the project directory only; overlay edits are not passed to AppHistory.export
        // here.
        AppHistory.export(context, projectDir(slug), out)
    }

    /**
     * The app id is lowercased, passed through a regex replace, cut to 40 characters and replaced
     * by "app" if blank, then validated. An id that cannot become a valid slug throws.
     */
    private fun slugFor(appId: String): String =
        requireSlug(
            appId.lowercase()
                .replace(Regex(""), "")
                .take(40)
                .ifBlank { "app" },
        )

    /**
     * The internal constructor means only code in this module can build one, normally through
     * prepareInstall after its checks.
     */
    class PreparedInstall internal constructor(
        val slug: String,
        val verified: DeftPackage.Verified,
        internal val previousKey: String?,
    ) {
        // Leaves out dependency blobs. Text files are kept by their last path segment and wasm
        // files by full path. Wasm entries map to an empty string instead of decoded bytes.
        fun textFiles(): Map<String, String> =
            verified.files
                .filterKeys { !DepStore.isPackagePath(it) }
                .filterKeys {
                    val last = it.substringAfterLast('/')
                    DeftPaths.isTextFileName(last) || DeftPaths.isWasmFileName(it)
                }
                .mapValues { (path, bytes) ->
                    if (DeftPaths.isWasmFileName(path)) "" else bytes.decodeToString()
                }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun prepareInstall(
        bytes: ByteArray,
        largeStorageSlugs: Set<String> = emptySet(),
    ): PreparedInstall {
        // Free space is sampled once, before verification, and reused for every largeCaps call.
        val freeBytes = context.filesDir.usableSpace
        // verify asks this callback for limits per app id. Only slugs listed in largeStorageSlugs
        // get largeCaps; others, including ids that fail slugFor here, get null. slugFor below
        // still throws for such ids.
        val verified = DeftPackage.verify(bytes) { appId ->
            val candidate = runCatching { slugFor(appId) }.getOrNull()
            if (candidate != null && candidate in largeStorageSlugs) {
                DeftPaths.largeCaps(freeBytes)
            } else {
                null
            }
        }
        val slug = slugFor(verified.id)
        val dir = projectDir(slug)
        val previousKey = pinnedKey(slug)
        // A non-empty project without a pinned key was made by hand, and installing over it is
        // refused. An empty leftover directory is allowed.
        if (previousKey == null && dir.exists() && !dir.list().isNullOrEmpty()) {
            throw IllegalArgumentException(
                "app $slug already exists and was not installed from a package",
            )
        }
        // The signing key must match the pinned key, and the version must not go below the last
        // accepted one.
        DeftPackage.requireSameKey(previousKey, verified.publicKey)
        DeftPackage.requireNotDowngrade(acceptedVersion(slug), verified.version)
        return PreparedInstall(slug, verified, previousKey)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun commitInstall(prepared: PreparedInstall): String {
        val slug = prepared.slug
        val verified = prepared.verified
        val dir = projectDir(slug)
        // The nanoTime suffix gives each attempt its own staging directory.
        val staging = File(context.filesDir, "deft/staging/$slug-${System.nanoTime()}")
        staging.parentFile?.mkdirs()
        try {
            // Dependency blobs are stored before extraction. If either step throws, the finally
            // block still removes staging.
            ingestPackagedDependencies(verified.files)
            DeftPackage.extract(verified, staging)

            // A snapshot is taken only when an installed app exists, and it replaces any earlier
            // snapshot, so rollback goes back one install only.
            if (File(dir, "manifest.json").isFile) {
                val backup = File(context.filesDir, "deft/rollback/$slug")
                backup.deleteRecursively()
                dir.copyRecursively(backup, overwrite = true)
                prepared.previousKey?.let { File(context.filesDir, "deft/rollback/$slug.key").writeText(it) }
            }
            // Swap: the old directory is renamed to "<staging>.old", then staging is renamed into
            // place. If the second rename fails, the old directory is renamed back before
            // throwing.
            val retired = File(staging.parentFile, "${staging.name}.old")
            if (dir.exists() && !dir.renameTo(retired)) {
                error("could not move the old version aside")
            }
            if (!staging.renameTo(dir)) {
                if (retired.exists()) retired.renameTo(dir)
                error("could not move the new version into place")
            }
            retired.deleteRecursively()
        } finally {
            // Runs in every outcome; after a successful swap the staging path no longer exists, so
            // this does nothing.
            staging.deleteRecursively()
        }

        // The key and version are recorded only after the swap succeeds; if anything above threw,
        // the previous pin stays.
        val pin = File(context.filesDir, "deft/keys/$slug")
        pin.parentFile?.mkdirs()
        pin.writeText(verified.publicKey)
        File(context.filesDir, "deft/keys/$slug.version").writeText(verified.version)
        // Sweep failures are ignored so a completed install is still reported.
        runCatching { DepStore.sweep(context) }
        bumpPreview()
        return slug
    }

    /**
     * Single-step install with no large-storage slugs, so verify gets null limits for every id.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun installPackage(bytes: ByteArray): String = commitInstall(prepareInstall(bytes))

    /** Version accepted at the last package install, or null if none was recorded. */
    fun acceptedVersion(slug: String): String? =
        File(context.filesDir, "deft/keys/${requireSlug(slug)}.version").takeIf { it.isFile }?.readText()?.trim()

    /** Store the package's dependency blobs in the dep store; each must be a declared,
     *  hash-pinned dependency of the package manifest. */
    @Throws(NoSuchAlgorithmException::class)
    private fun ingestPackagedDependencies(files: Map<String, ByteArray>) {
        // The raw package manifest is read from the package files, not from the extracted tree.
        val manifest = files["manifest.json"]
            ?: throw IllegalArgumentException("package is missing manifest.json")
        // Parsed with kotlinx.serialization here, separately from DeftManifestParser.parse.
        val root = Json.parseToJsonElement(manifest.decodeToString())
            as? JsonObject
            ?: throw IllegalArgumentException("manifest.json must be an object")
        // Declared dependencies are keyed by the package path derived from their hash. Any
        // dependency without an integrity hash aborts the install.
        val declared = DeftManifestParser.parseDependencies(root["dependencies"])
            .associateBy { dep ->
                val sha = dep.integrity
                    ?: throw IllegalArgumentException(
                        "dependency ${dep.url} has no hash; packages must pin every dependency",
                    )
                DepStore.packagePath(sha)
            }
        // Only entries at dependency package paths are checked, and each must match a declared
        // dependency. A declared dependency absent from the files is not reported here.
        files.forEach { (path, bytes) ->
            if (!DepStore.isPackagePath(path)) return@forEach
            val dep = declared[path] ?: throw IllegalArgumentException("$path is not a declared dependency")
            DepStore.store(context, dep.integrity!!, bytes)  // unwrap: declared map guarantees non-null
        }
    }

    /**
     * Fork an app into a new editable live project. [overlayAppId] selects the overlay
     * copied over the fork; it defaults to the source's app id.
     */
    fun fork(slug: String, overlayAppId: String? = null): String {
        // The fork gets no pinned key, so overlayDirIfPackaged returns null for it and its edits
        // go straight into its own directory.
        val clean = requireSlug(slug)
        val src = projectDir(clean)
        if (!File(src, "manifest.json").isFile) throw IllegalArgumentException("unknown app $clean")
        // Names are probed in order: "x-fork", then "x-fork-2", "x-fork-3", until hasProject is
        // false.
        var dest = "$clean-fork"
        var n = 2
        while (hasProject(dest)) {
            dest = "$clean-fork-$n"
            n++
        }
        val destDir = projectDir(dest)
        // The base tree is copied first and the overlay on top, so overlay files replace base
        // files at the same path.
        src.copyRecursively(destDir, overwrite = true)

        // Overlay edits are merged into the fork.
        OverlayStore.dir(context, overlayAppId ?: webAppId(clean)).takeIf { it.isDirectory }?.copyRecursively(
            destDir,
            overwrite = true,
        )
        // A fork is a new, editable app regardless of what it was forked from.
        val manifestFile = File(destDir, "manifest.json")
        // The merged manifest is rewritten with org.json, indented by two spaces, and records the
        // source slug under forked_from.
        val json = JSONObject(manifestFile.readText())
        json.put("", dest)
        json.put("forked_from", JSONObject().put("", clean))
        manifestFile.writeText(json.toString(2))
        bumpPreview()
        return dest
    }

    /** Drop all overlay edits for [appId] so defaults show again. */
    fun resetOverlay(appId: String) {
        // Takes an app id, not a slug, so the caller passes the prefixed id such as
        // webAppId(slug).
        OverlayStore.reset(OverlayStore.dir(context, appId))
        runCatching { DepStore.sweep(context) }
        bumpPreview()
    }

    /** Restore the last-install snapshot, including its pinned key. */
    fun rollbackPackage(slug: String) {
        // The current project directory is deleted before the snapshot is copied in. The snapshot
        // is then removed, so a second rollback fails with "nothing to roll back".
        val clean = requireSlug(slug)
        val backup = File(context.filesDir, "deft/rollback/$clean")
        require(backup.isDirectory) { "nothing to roll back" }
        val dir = projectDir(clean)
        dir.deleteRecursively()
        backup.copyRecursively(dir, overwrite = true)
        backup.deleteRecursively()

        val backupKey = File(context.filesDir, "deft/rollback/$clean.key")
        // Without a saved key, the current pinned key file is left as it is.
        if (backupKey.isFile) {
            backupKey.copyTo(File(context.filesDir, "deft/keys/$clean"), overwrite = true)
            backupKey.delete()
        }
        runCatching { DepStore.sweep(context) }
        bumpPreview()
    }

    /**
     * Import a previously exported `.zip` as a new project named [slug].
     * Fails if the project directory already has content.
     */
    fun importZip(slug: String, input: InputStream): AppArchive.ImportReport {
        // An existing empty directory is accepted; any content makes the import fail.
        val clean = requireSlug(slug)
        val dir = projectDir(clean)
        if (dir.exists() && dir.listFiles()?.isNotEmpty() == true) {
            throw IllegalArgumentException("app $clean already exists")
        }
        val report = AppArchive.import(dir, input)
        // An import without manifest.json is removed entirely, so no half-imported project is left
        // behind.
        if (!File(dir, "manifest.json").isFile) {
            dir.deleteRecursively()
            throw IllegalArgumentException("package is missing manifest.json")
        }
        bumpPreview()
        return report
    }

    /**
     * old must occur exactly once. Packaged apps go through read and write, so overlay rules, size
     * checks and manifest notifications apply. The direct path writes the file without calling
     * notifyManifestWritten.
     */
    fun edit(relative: String, old: String, new: String, slug: String) {
        if (old.isEmpty()) throw IllegalArgumentException("old_string required")
        if (overlayDirIfPackaged(slug) != null) {
            val text = read(relative, slug)
            val first = text.indexOf(old)
            if (first < 0) throw IllegalArgumentException("old_string not found in $relative")
            // The second search starts after the end of the first match, so overlapping matches
            // are not counted: "aa" in "aaa" is found at 0, and the search from index 2 finds
            // nothing.
            if (text.indexOf(old, first + old.length) >= 0) {
                throw IllegalArgumentException("old_string matches more than once in $relative")
            }
            write(relative, text.replaceFirst(old, new), slug)
            return
        }
        val target = resolve(relative, slug)
        if (!target.isFile) throw IllegalArgumentException("not a file")
        val text = target.readText()
        val first = text.indexOf(old)
        if (first < 0) {
            throw IllegalArgumentException(
                "old_string not found in $relative (${text.length}B). " +
                    "Copy the snippet from files.read/grep exactly; shorter unique blocks work better.",
            )
        }
        if (text.indexOf(old, first + old.length) >= 0) {
            throw IllegalArgumentException(
                "old_string matches more than once in $relative. Add surrounding lines so it matches once.",
            )
        }
        // replaceFirst with a String argument matches literally, so regex characters in old have
        // no special meaning.
        val updated = text.replaceFirst(old, new)
        val normalized = DeftPaths.parse(relative)
        val bytes = updated.toByteArray(Charsets.UTF_8)
        DeftPaths.requireContentSize(normalized, bytes.size)
        target.writeText(updated)
        bumpPreview()
    }

    /**
     * Packaged apps record the deletion in the overlay. The direct path removes only files and
     * empty directories.
     */
    fun delete(relative: String, slug: String) {
        val overlay = overlayDirIfPackaged(slug)
        if (overlay != null) {
            OverlayStore.deletePath(overlay, relative, "")
            bumpPreview()
            return
        }
        val target = resolve(relative, slug)
        // Paths such as "" or "." resolve to the root, which is refused.
        if (target.canonicalFile == projectDir(slug)) throw IllegalArgumentException("cannot delete workspace root")
        if (!target.exists()) throw IllegalArgumentException("not found")
        if (target.isDirectory) {
            val children = target.listFiles().orEmpty()
            if (children.isNotEmpty()) throw IllegalArgumentException("directory not empty")
            if (!target.delete()) error("delete failed")
        } else {
            if (!target.delete()) error("delete failed")
        }
        bumpPreview()
    }

    /** Bump after any workspace mutation so previews reload. */
    fun bumpPreview() {
        _previewRevision.value = _previewRevision.value + 1
    }

    /**
     * context is clamped to 0..20. At most 40 hit blocks are kept, but every match is counted.
     */
    fun grep(pattern: String, glob: String?, context: Int = 2, slug: String): String {
        val clampedContext = context.coerceIn(0, 20)
        // compileGrep returns the pattern and a flag saying it was treated literally.
        val (regex, literalFallback) = WorkspaceFiles.compileGrep(pattern)
        val root = projectDir(slug)
        val hits = ArrayList<String>()
        val skipped = ArrayList<String>()
        var totalHits = 0
        walk(root, glob) { rel, file ->
            if (!file.isFile) return@walk
            // Oversized files are not searched; they are listed as notes after the results.
            if (file.length() > MAX_BYTES) {
                skipped.add("skipped too large: $rel (${WorkspaceFiles.formatSize(file.length())})")
                return@walk
            }
            // Files that fail to read are skipped without a note.
            val lines = runCatching { file.readText().split(*charArrayOf()) }.getOrNull() ?: return@walk
            lines.forEachIndexed { idx, line ->
                if (regex.matcher(line).find()) {
                    totalHits++
                    if (hits.size < 40) {
                        hits.add(WorkspaceFiles.grepHitBlock(rel, lines, idx, clampedContext))
                    }
                }
            }
        }
        val body = when {
            hits.isEmpty() -> "no matches"
            // The "--" separator is used only when context lines are shown.
            clampedContext > 0 -> hits.joinToString("\n--\n")
            else -> hits.joinToString("\n")
        }
        val notes = ArrayList<String>()
        if (literalFallback) notes.add("[treated as literal: invalid regex]")
        // Example: 55 matches give 40 blocks and the note "15 more matches. Narrow pattern or
        // glob.".
        val truncated = totalHits - hits.size
        if (truncated > 0) {
            notes.add("$truncated more matches. Narrow pattern or glob.")
        }
        // Skipped-file notes come after the fallback and truncation notes.
        notes.addAll(skipped)
        return if (notes.isEmpty()) body else "$body\n${notes.joinToString("\n")}"
    }

    fun glob(pattern: String, slug: String): String {
        val root = projectDir(slug)
        val paths = ArrayList<String>()
        // walk also passes directories, so this keeps files only.
        walk(root, pattern) { rel, file ->
            if (file.isFile) paths.add(rel)
        }
        // An empty result becomes "no files".
        return paths.sorted().joinToString("\n").ifBlank { "no files" }
    }

    /**
     * Passes paths relative to root with forward slashes. A null glob passes everything,
     * directories included, and the root itself is skipped.
     */
    private fun walk(root: File, glob: String?, each: (relative: String, file: File) -> Unit) {
        root.walkTopDown().forEach { f ->
            val rel = f.relativeTo(root).path.replace('\\', '/')
            if (rel == "." || rel.isEmpty()) return@forEach
            if (glob != null && !WorkspaceFiles.globMatches(rel, glob)) return@forEach
            each(rel, f)
        }
    }

    /**
     * Returns null if the stored slug is invalid or its project lost manifest.json, so a stale
     * file never makes a missing app current.
     */
    private fun readCurrent(): String? {
        if (!currentFile.isFile) return null
        val slug = currentFile.readText().trim()
        if (!SLUG.matches(slug)) return null
        return if (File(projectDir(slug), "manifest.json").isFile) slug else null
    }

    companion object {
        /**
         * Prefix for app ids, as built by webAppId and used to name overlay directories.
         */
        const val ID_PREFIX = "myapp:"
        /**
         * Host suffix under which each slug gets its own https origin.
         */
        const val HOST_SUFFIX = ".app.deft.internal"
        /** Text read cap from the active [DeftPaths] limits. */
        val MAX_BYTES: Long
            get() = DeftPaths.active.maxTextBytes
        private val SLUG = Regex("")
        private val RESERVED = setOf("home", "home-canvas")

        /**
         * Input is trimmed and lowercased before matching, so surrounding spaces and capitals do
         * not cause rejection. Reserved names are refused afterwards.
         */
        fun requireSlug(raw: String): String {
            val clean = raw.trim().lowercase()
            if (!SLUG.matches(clean)) {
                throw IllegalArgumentException("slug must be 1-40 chars [a-z0-9-]")
            }
            if (clean in RESERVED) {
                throw IllegalArgumentException("slug '$clean' is reserved")
            }
            return clean
        }

        fun webAppId(slug: String): String = "$ID_PREFIX${requireSlug(slug)}"

        fun origin(slug: String): String = "https://${requireSlug(slug)}$HOST_SUFFIX"

        /**
         * Unlike origin, the id is not validated.
         */
        fun originFor(originId: String): String = "https://$originId$HOST_SUFFIX"

        fun startUrl(slug: String): String = "${origin(slug)}/"

        fun manifestUrl(slug: String): String = "${origin(slug)}/manifest.json"

        /**
         * Inverse of origin: the host is compared in lower case, and hosts without the suffix give
         * null. Reserved names and project existence are not checked.
         */
        fun slugFromHost(host: String?): String? {
            val lower = host?.lowercase() ?: return null
            if (!lower.endsWith(HOST_SUFFIX)) return null
            val candidate = lower.removeSuffix(HOST_SUFFIX)
            return candidate.takeIf { SLUG.matches(it) }
        }
    }
}
