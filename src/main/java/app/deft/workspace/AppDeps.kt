package app.deft.workspace

import android.content.Context
import app.deft.DeftApp
import app.deft.registry.DeftDependency
import java.io.File

/** On-device dependencies: which manifest applies, and gated download of what is missing. */
object AppDeps {
  /** The manifest whose dependencies apply: the project's, or else the bundled app's for [webAppId]. */
  fun manifestFor(context: Context, webAppId: String, slug: String?): File? {
    // A project slug takes precedence over the bundled app; null when neither resolves.
    val base = slug?.let { DeftApp.instance.myApps.projectDir(it) }
      ?: BundledApps.idFromWebAppId(webAppId)?.let { BundledApps.dir(context, it) }
      ?: return null
    // An overlay manifest wins over the base one.
    val overlay = File(OverlayStore.dir(context, webAppId), "manifest.json")
    // The overlay is keyed by webAppId, so it overrides a project manifest too.
    return if (overlay.isFile) overlay else File(base, "manifest.json")
  }

  /** Pinning is allowed only for a project without a key, and only into the project's own manifest. */
  fun pinAllowed(context: Context, slug: String?, manifest: File): Boolean {
    if (slug == null) return false
    // A stored public key for the slug blocks pinning.
    if (File(context.filesDir, "deft/keys/$slug.pub").isFile) return false
    // The manifest must sit directly in the project directory, so overlay and bundled manifests
    // are never pinned.
    return manifest.parentFile?.canonicalFile == DeftApp.instance.myApps.projectDir(slug)
  }

  /** Missing dependencies of the applicable manifest, empty when there is none. */
  fun missing(context: Context, webAppId: String, slug: String?): List<DeftDependency> {
    val manifest = manifestFor(context, webAppId, slug) ?: return emptyList()
    return DepStore.missing(context, DepStore.dependenciesIn(manifest))
  }

  /**
   * Downloads the missing dependencies of the applicable manifest. Without pinning every one must
   * carry a hash; with pinning, the downloaded hashless ones are pinned into the manifest.
   */
  fun downloadMissing(context: Context, webAppId: String, slug: String?) {
    val manifest = manifestFor(context, webAppId, slug) ?: return
    val deps = DepStore.missing(context, DepStore.dependenciesIn(manifest))
    if (deps.isEmpty()) return
    // A dependency without a hash is only acceptable when it can be pinned.
    val pin = pinAllowed(context, slug, manifest)
    // Checked before any download, so a rejection leaves nothing fetched.
    deps.firstOrNull { it.integrity == null && !pin }?.let { throw IllegalArgumentException("${it.url} has no hash in manifest.json") }
    val downloaded = deps.map { DepStore.download(context, it) }
    // Only deps without a hash get pinned.
    if (pin) DepStore.pin(manifest, downloaded.filter { d -> deps.any { it.url == d.url && it.integrity == null } })
    // Sweep runs only after a download; nothing missing returns earlier.
    DepStore.sweep(context)
  }

}
