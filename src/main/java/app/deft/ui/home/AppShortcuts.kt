/*
 * Finds the app's directory (its workspace project or its bundled copy), reads the manifest from
 * the merged tree there, and returns that manifest's shortcuts; absoluteUrl joins a shortcut URL
 * onto an origin.
 */
package app.deft.ui.home

import android.content.Context
import app.deft.DeftApp
import app.deft.data.WebAppEntity
import app.deft.registry.DeftManifestParser
import app.deft.registry.DeftShortcut
import app.deft.workspace.BundledApps
import app.deft.workspace.MergedAppTree
import java.io.File

/**
 * Reads an app's manifest shortcuts.
 */
object AppShortcuts {
    fun load(context: Context, app: WebAppEntity): List<DeftShortcut> {
        val slug = app.workspaceSlug
        // A workspace project takes precedence over a bundled copy; an app with neither yields no
        // shortcuts.
        val dir = slug?.let { DeftApp.instance.myApps.projectDir(it) }
            ?: BundledApps.idFromWebAppId(app.id)?.let { BundledApps.dir(context, it) }
            ?: return emptyList()
        val manifest = MergedAppTree.of(context, dir, app.id).manifestFile()
        if (!manifest.isFile) return emptyList()
        // An unreadable or invalid manifest yields no shortcuts.
        return runCatching { DeftManifestParser.parse(manifest.readText()).shortcuts }
            .getOrDefault(emptyList())
    }

    /**
     * Only one leading "./" and then one "/" are removed, so origin "o/" with url "./a" gives
     * "o/a".
     */
    fun absoluteUrl(origin: String, url: String): String =
        origin.trimEnd('/') + "/" + url.removePrefix("./").removePrefix("/")
}
