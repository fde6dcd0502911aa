/*
 * Moves app data into app-private folders under deft and upgrades old manifests in place. run
 * moves the old home canvas and rewrites legacy manifests on every call, but copies project
 * folders from Documents/myapps into deft/local only until its marker file exists. Copied and
 * skipped paths go into a Report, which is written to deft/migration.txt. When the public folder
 * cannot be listed, a shared-preferences flag asks for a folder picker, and importFromTree then
 * copies the chosen tree and clears that flag. Both project copy paths check each file's path and
 * size with DeftPaths and skip files already present.
 */
package app.deft.workspace

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import app.deft.catalog.Capability
import app.deft.registry.WebAppManifest
import java.io.File
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

object StorageMigration {
    /**
     * Outcome of one migration or import, shown to the user through text, which prints one line
     * per copied or skipped entry.
     */
    data class Report(
        val copied: List<String>,
        val skipped: List<String>,
        val canvasMoved: Boolean,
        val needsPicker: Boolean,
    ) {
        fun text(): String = buildString {
            appendLine("Deft storage migration")
            // With a needsPicker report and nothing else, both this line and the picker line are
            // printed.
            if (copied.isEmpty() && skipped.isEmpty() && !canvasMoved) appendLine("Nothing to copy.")
            if (canvasMoved) appendLine("Moved home canvas to deft/canvas/home.")
            copied.forEach { appendLine("copied $it") }
            skipped.forEach { appendLine("skipped $it") }
            if (needsPicker) appendLine("Documents/myapps was not readable. Pick the folder to import remaining apps.")
        }
    }

    private data class CopyResult(val copied: List<String>, val skipped: List<String>)

    /**
     * Relative to filesDir; once this file exists, run skips the Documents copy.
     */
    private const val MARKER = "deft/.migrated-v1"
    const val PREF = "fl_storage"
    const val PREF_NEEDS_PICKER = "needs_documents_picker"
    const val PREF_NOTICE = "removed_url_apps_notice"

    fun marker(context: Context): File = File(context.filesDir, MARKER)
    fun reportFile(context: Context): File = File(context.filesDir, "deft/migration.txt")
    fun localRoot(context: Context): File = File(context.filesDir, "deft/local").canonicalFile
    fun canvasRoot(context: Context): File =
        File(context.filesDir, "deft/canvas/home").canonicalFile
    fun bundledRoot(context: Context): File =
        File(context.filesDir, "deft/bundled").canonicalFile
    fun needsPicker(context: Context): Boolean =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(PREF_NEEDS_PICKER, false)
    fun markUrlAppsNoticeSeen(context: Context) =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_NOTICE, true).apply()
    fun setNeedsPicker(context: Context, value: Boolean) =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_NEEDS_PICKER, value).apply()

    fun run(context: Context): Report {
        val marker = marker(context)
        localRoot(context).mkdirs()
        canvasRoot(context).mkdirs()
        val copied = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val canvasMoved = migrateOldCanvas(context)
        // Rewrite legacy manifests every run, even when the v1 marker is
        // already set.
        rewriteLegacyManifests(localRoot(context))
        // Early exit returns empty lists with the stored picker flag and writes no new report.
        if (marker.isFile) return Report(copied, skipped, canvasMoved, needsPicker(context))
        val source = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "myapps")
        var needsPicker = false
        if (source.isDirectory) {
            val children = source.listFiles()
            // listFiles returns null when the folder exists but cannot be read, so the picker is
            // requested instead of copying; a missing folder leaves the flag false.
            if (children == null) needsPicker = true
            else children.filter { it.isDirectory }.forEach { project ->
                val slug = runCatching { MyAppsStore.requireSlug(project.name) }.getOrElse {
                    // An invalid folder name skips the whole project, not single files.
                    skipped += "${project.name}: slug must be 1-40 chars [a-z0-9-]"; return@forEach
                }
                val result = copyProject(project, File(localRoot(context), slug))
                copied += result.copied
                skipped += result.skipped
            }
        }
        // Overwrites any earlier flag value, so a readable folder clears a stale picker request.
        setNeedsPicker(context, needsPicker)
        // Rewrite again so freshly copied apps get the structured manifest.
        rewriteLegacyManifests(localRoot(context))
        val report = Report(copied, skipped, canvasMoved, needsPicker)
        writeReport(context, report)
        marker.parentFile?.mkdirs()
        // The marker is written last, so a run that throws earlier retries the copy next time;
        // files copied before would then be listed as already present.
        marker.writeText("v1\n")
        return report
    }

    /**
     * Rewrite every legacy-format manifest under the local root in place.
     * Anything that throws is left untouched.
     */
    fun rewriteLegacyManifests(root: File) {
        if (!root.isDirectory) return
        // Only direct child folders are scanned, one manifest per app folder.
        root.listFiles()?.filter { it.isDirectory }?.forEach dir@{ appDir ->
            val manifestFile = File(appDir, "manifest.json")
            if (!manifestFile.isFile) return@dir
            val original = runCatching { manifestFile.readText() }.getOrNull() ?: return@dir
            // Failures are swallowed per app, so one broken manifest does not stop the others.
            runCatching { migrateLegacyManifest(appDir, manifestFile, original) }
        }
    }

    /**
     * Upgrade a legacy manifest (requiredCapabilities) to the structured
     * format, keeping its network list. Skips files that are not legacy or
     * already structured.
     */
    private fun migrateLegacyManifest(appDir: File, manifestFile: File, original: String) {
        val root = JSONObject(original)
        // The migrated output carries a deft key, so this guard keeps repeated runs from rewriting
        // the same file twice.
        if (!root.has("requiredCapabilities") || root.has("deft") || root.has("fl")) return
        val old = Json { ignoreUnknownKeys = true }.decodeFromString(WebAppManifest.serializer(), original)
        // The name falls back from name to short_name to the folder name, then is cut to 30
        // characters.
        val name = (old.name ?: old.short_name ?: appDir.name).take(30)
        // An old id can map to several new capabilities or none; distinct drops repeats when two
        // old ids map to the same one.
        val capabilities = old.requiredCapabilities
            .flatMap { Capability.migrateStoredId(it) }
            .distinct()
        // Remaining old keys are copied only if not already set, so the structured values win,
        // while requiredCapabilities and short_name are dropped.
        val migrated = JSONObject().apply {
            put("deft", 1)
            put("id", appDir.name)
            put("name", name)
            put("version", root.optString("version", "0.1.0"))
            put("profile", "myapp")
            put("start_url", old.start_url ?: "./index.html")
            put("capabilities", JSONArray(capabilities.map {
                JSONObject().put("id", it.id).put("reason", "Migrated from an older capability id")
            }))
            put("network", root.optJSONArray("network") ?: JSONArray())
            // Keep any other fields of the old manifest.
            root.keys().forEach { key ->
                if (key !in setOf("requiredCapabilities", "short_name") && !has(key)) put(key, root.get(key))
            }
        }
        // Pretty-printed with two-space indents and a trailing newline.
        manifestFile.writeText(migrated.toString(2) + "\n")
    }

    fun importFromTree(context: Context, treeUri: Uri): Report {
        val root = DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IllegalArgumentException("could not open folder")
        val copied = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val projects = if (root.name.equals("myapps", ignoreCase = true) ||
            root.listFiles().any { it.isDirectory && it.findFile("manifest.json") != null }
        ) root.listFiles().filter { it.isDirectory } else listOf(root)
        projects.forEach { project ->
            if (!project.isDirectory) return@forEach
            val name = project.name ?: return@forEach
            val slug = runCatching { MyAppsStore.requireSlug(name) }.getOrElse {
                skipped += "$name: slug must be 1-40 chars [a-z0-9-]"; return@forEach
            }
            val result = copyDocumentProject(context, project, File(localRoot(context), slug))
            copied += result.copied
            skipped += result.skipped
        }
        // Cleared whatever the outcome, even when every project was skipped.
        setNeedsPicker(context, false)
        // Imports never move the canvas or write the marker file.
        val report = Report(copied, skipped, canvasMoved = false, needsPicker = false)
        writeReport(context, report)
        return report
    }

    private fun migrateOldCanvas(context: Context): Boolean {
        val old = File(context.filesDir, "home-canvas")
        val target = canvasRoot(context)
        // Skipped once the target has an index.html, so an existing new canvas is never replaced.
        // Until then each run copies again over what an earlier one left. The old folder is left
        // in place.
        if (!old.isDirectory || File(target, "index.html").isFile) return false
        target.mkdirs()
        old.copyRecursively(target, overwrite = true)
        return true
    }

    /**
     * Paths are taken relative to the project with backslashes turned into slashes, then
     * lowercased before parsing, so "Img/Logo.PNG" is stored under its normalized lowercase form,
     * while skip messages keep the raw spelling.
     */
    private fun copyProject(source: File, target: File): CopyResult {
        val copied = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        target.mkdirs()
        source.walkTopDown().filter { it.isFile }.forEach { file ->
            val raw = file.relativeTo(source).path.replace('\\', '/')
            val projectPath = runCatching { DeftPaths.parse(raw.lowercase()) }.getOrElse {
                skipped += "${source.name}/$raw: ${it.message}"; return@forEach
            }
            val out = File(target, projectPath.normalized)
            // Existing files are never replaced, which makes a retried migration report them
            // instead of copying again.
            if (out.exists()) { skipped += "${source.name}/$raw: already present"; return@forEach }
            runCatching {
                // The size is checked before any bytes are written, so an oversized file leaves
                // nothing behind.
                DeftPaths.requireContentSize(projectPath, file.length())
                out.parentFile?.mkdirs()
                // copyTo without overwrite throws if the target appeared meanwhile, and that ends
                // up in skipped.
                file.copyTo(out)
                copied += "${target.name}/${projectPath.normalized}"
            }.onFailure { skipped += "${source.name}/$raw: ${it.message}" }
        }
        return CopyResult(copied, skipped)
    }

    /**
     * Same rules as copyProject for a storage-access tree, but each file is read fully into memory
     * before writing.
     */
    private fun copyDocumentProject(context: Context, source: DocumentFile, target: File): CopyResult {
        val copied = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        target.mkdirs()
        fun walk(dir: DocumentFile, prefix: String) {
            dir.listFiles().forEach { child ->
                val name = child.name ?: return@forEach
                val path = if (prefix.isEmpty()) name else "$prefix/$name"
                if (child.isDirectory) walk(child, path)
                else {
                    val projectPath = runCatching { DeftPaths.parse(path.lowercase()) }.getOrElse {
                        // Skip entries here start with the target slug, whereas copyProject uses
                        // the source folder name.
                        skipped += "${target.name}/$path: ${it.message}"; return@forEach
                    }
                    val out = File(target, projectPath.normalized)
                    if (out.exists()) skipped += "${target.name}/$path: already present"
                    else runCatching {
                        // A null stream from the resolver is turned into an error, which is
                        // recorded as a skip.
                        val bytes = context.contentResolver.openInputStream(child.uri)?.use { it.readBytes() }
                            ?: error("could not read $path")
                        DeftPaths.requireContentSize(projectPath, bytes.size.toLong())
                        out.parentFile?.mkdirs(); out.writeBytes(bytes)
                        copied += "${target.name}/${projectPath.normalized}"
                    }.onFailure { skipped += "${target.name}/$path: ${it.message}" }
                }
            }
        }
        walk(source, "")
        return CopyResult(copied, skipped)
    }

    /**
     * Replaces any earlier report, so the file only ever holds the latest run or import.
     */
    private fun writeReport(context: Context, report: Report) {
        val out = reportFile(context)
        out.parentFile?.mkdirs()
        out.writeText(report.text())
    }
}
