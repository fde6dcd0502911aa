package app.deft.workspace

import android.content.Context
import app.deft.data.AppRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Apps that ship inside the APK under `assets/bundled/<id>/`. [sync] copies them to
 * `filesDir/deft/bundled/<id>` (their read-only base; edits go to the overlay) and registers each
 * one in the repository as `bundled:<id>`, with no grants until the user consents.
 */
object BundledApps {
    const val ID_PREFIX = "bundled:"

    /** Asset folder holding one folder per bundled app. */
    private const val ASSETS = "bundled"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun webAppId(id: String): String = "$ID_PREFIX$id"

    /** The bundled id of [webAppId], or null when it is not a bundled app's id. */
    fun idFromWebAppId(webAppId: String): String? =
        if (webAppId.startsWith(ID_PREFIX)) webAppId.removePrefix(ID_PREFIX).takeIf { it.isNotEmpty() } else null

    /** Where the bundled app's files live on the device. */
    fun dir(context: Context, id: String): File = File(StorageMigration.bundledRoot(context), id)

    /** The bundled app's local origin; the "bundled-" label keeps it apart from project origins. */
    fun origin(id: String): String = MyAppsStore.originFor("bundled-$id")

    /**
     * Brings the copies in line with the APK: an app whose shipped manifest differs from the
     * stored one is copied afresh, and apps no longer shipped are removed, files and row.
     */
    fun sync(context: Context, repository: AppRepository) {
        val shipped = context.assets.list(ASSETS)?.toList().orEmpty()
        for (id in shipped) {
            val target = dir(context, id)
            val manifest = runCatching { context.assets.open("$ASSETS/$id/manifest.json").use { it.readBytes() } }.getOrNull()
            val stored = File(target, "manifest.json").takeIf { it.isFile }?.readBytes()
            if (manifest != null && stored?.contentEquals(manifest) == true) continue
            target.deleteRecursively()
            copyAssets(context, "$ASSETS/$id", target)
        }
        StorageMigration.bundledRoot(context).listFiles()
            ?.filter { it.isDirectory && it.name !in shipped }
            ?.forEach { it.deleteRecursively() }
        scope.launch {
            // An empty consent answer registers the app and grants nothing.
            for (id in shipped) runCatching { repository.applyBundledConsent(id, emptyList(), emptyList()) }
            repository.allApps()
                .filter { it.tier == "bundled" && idFromWebAppId(it.id) !in shipped }
                .forEach { runCatching { repository.uninstall(it.id) } }
        }
    }

    /** Copies the bundled app [id], with the user's overlay edits, into a new My Apps project [slug]. */
    fun copyToMyApps(context: Context, id: String, slug: String): File {
        val tree = MergedAppTree.of(context, dir(context, id), webAppId(id))
        val target = File(StorageMigration.localRoot(context), MyAppsStore.requireSlug(slug))
        if (target.exists()) throw IllegalArgumentException("app $slug already exists")
        for ((rel, file) in tree.files()) {
            val out = File(target, rel)
            out.parentFile?.mkdirs()
            file.copyTo(out)
        }
        return target
    }

    private fun copyAssets(context: Context, asset: String, dest: File) {
        val children = context.assets.list(asset)
        // AssetManager lists a plain file as having no children.
        if (children.isNullOrEmpty()) {
            dest.parentFile?.mkdirs()
            context.assets.open(asset).use { input -> dest.outputStream().use { input.copyTo(it) } }
            return
        }
        for (child in children) copyAssets(context, "$asset/$child", File(dest, child))
    }
}
