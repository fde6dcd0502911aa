package app.deft.workspace

import android.content.Context
import java.io.File

/**
 * An app's files as they are served: the [base] folder with the [overlay]'s edited files on top
 * and the paths the overlay marks deleted taken out. A null [overlay] serves [base] alone.
 */
class MergedAppTree(val base: File, val overlay: File?) {

    /** Every served file by canonical relative path, in path order. */
    fun files(): Map<String, File> {
        val out = sortedMapOf<String, File>()
        collect(base, out)
        overlay?.let { collect(it, out) }
        deleted().forEach { out.remove(it) }
        return out
    }

    /** The served file at [relative], overlay first; null when absent, deleted or refused. */
    fun resolve(relative: String, deleted: Set<String> = deleted()): File? {
        val path = runCatching { DeftPaths.parse(relative).normalized }.getOrNull() ?: return null
        if (path in deleted) return null
        overlay?.let { root -> inside(root, path)?.let { return it } }
        return inside(base, path)
    }

    /** The manifest in force: the overlay's when it has one, else the base's. */
    fun manifestFile(): File =
        overlay?.let { File(it, "manifest.json") }?.takeIf { it.isFile } ?: File(base, "manifest.json")

    private fun deleted(): Set<String> = overlay?.let { OverlayStore.deleted(it) } ?: emptySet()

    /** The regular file at [path] under [root], when it stays inside [root]. */
    private fun inside(root: File, path: String): File? {
        val file = File(root, path)
        if (!file.isFile) return null
        val top = root.canonicalFile
        return file.takeIf { it.canonicalFile.path.startsWith(top.path + File.separator) }
    }

    private fun collect(root: File, out: MutableMap<String, File>) {
        if (!root.isDirectory) return
        root.walkTopDown().filter { it.isFile }.forEach { f ->
            val rel = runCatching { DeftPaths.parse(f.relativeTo(root).path.replace('\\', '/')).normalized }.getOrNull()
            if (rel != null) out[rel] = f
        }
    }

    companion object {
        /** The tree of the app [appId] whose base files live in [dir]. */
        fun of(context: Context, dir: File, appId: String): MergedAppTree =
            MergedAppTree(dir, OverlayStore.dir(context, appId))
    }
}
