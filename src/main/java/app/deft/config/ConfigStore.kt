package app.deft.config

import android.content.Context
import android.content.res.Configuration
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.deft.device.DeviceTierStore
import app.deft.workspace.DeftPaths
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the on-disk config tree (`filesDir/config/`). Seeds itself from the APK's `assets/config`
 * on first run, watches the directory, and publishes the resolved [DeftConfig] as [config].
 */
class ConfigStore(private val context: Context) {

    /**
     * The initial value is the defaults, so config has a value before start() runs.
     */
    private val _config = MutableStateFlow(defaults())
    val config: StateFlow<DeftConfig> = _config.asStateFlow()

    private val main = Handler(Looper.getMainLooper())
    private var observer: FileObserver? = null

    val root: File get() = File(context.filesDir, "config")

    /** Sync-load on the calling thread, then keep publishing on external edits. */
    fun start() {
        // The tree must exist before the watch starts, because FileObserver needs the directory.
        // Watching last also keeps the initial load from triggering an event.
        ensureUserTree()
        reload()
        watch()
    }

    /** Re-resolve from disk and publish. Safe to call from any thread (the write is posted to main). */
    fun reload() {
        // On the main thread the value is set before reload returns, so start() called on main
        // leaves config populated. Calls from other threads post the reload, so publishes happen
        // in main-queue order and never put back a tree older than a write made on main meanwhile.
        if (Looper.myLooper() == Looper.getMainLooper()) _config.value = load() else main.post { _config.value = load() }
    }

    fun listFiles(): List<String> {
        ensureUserTree()
        return root.walkTopDown()
            .filter { it.isFile && it.extension == "toml" }
            .map { it.relativeTo(root).path }
            .sorted()
            .toList()
    }

    fun read(relative: String): String {
        val file = resolve(relative)
        require(file.isFile) { "missing config file: $relative" }
        return file.readText()
    }

    fun write(relative: String, content: String) {
        val file = resolve(relative)
        file.parentFile?.mkdirs()
        file.writeText(content)
        // Reloading here publishes immediately instead of waiting for the observer. The observer's
        // own event may cause a second reload.
        reload()
    }

    /**
     * Rebuild the config tree from the APK's `assets/config`. [relative] null resets the whole tree;
     * otherwise only that one file is replaced. The previous tree is copied to a `config.bak.<stamp>`
     * snapshot first.
     */
    fun reset(relative: String? = null) {
        // Locale.US keeps the stamp in ASCII digits. Two resets in the same second share one
        // backup directory, and overwrite=true lets the second one replace it.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val backup = File(context.filesDir, "config.bak.$stamp")
        // The whole tree is snapshotted even when only one file is reset.
        if (root.exists()) root.copyRecursively(backup, overwrite = true)
        if (relative == null) {
            root.deleteRecursively()
            copyAssets("config", root)
        } else {
            // resolve runs first, so an invalid path fails before the assets are read.
            val dest = resolve(relative)
            val asset = "config/$relative"
            val bytes = runCatching { context.assets.open(asset).use { it.readBytes() } }.getOrNull()
                ?: throw IllegalArgumentException("no default for $relative")
            dest.parentFile?.mkdirs()
            dest.writeBytes(bytes)
        }
        // The watch must be renewed after a full reset because deleteRecursively removed the
        // watched directory, and its inotify watch went with it.
        watch()
        reload()
    }

    /**
     * Every accepted accent: the named presets ([ThemeSettings.PRESETS]) plus the wallpaper
     * (Material You) sentinel.
     */
    fun themeChoices(): List<String> = ThemeSettings.PRESETS.keys.toList() + "wallpaper"

    /**
     * Set the accent preset (or wallpaper sentinel) and, optionally, the system-following
     * [appearance], writing a fresh `theme.toml` and reloading so [Palette] republishes. Writes the
     * whole file rather than line-patching, so it can't drift out of sync with [ThemeSettings]'s
     * fields and always leaves a complete, valid file.
     */
    fun setTheme(accent: String, appearance: String? = null) {
        val chosenAppearance = appearance?.trim()?.lowercase()
        require(chosenAppearance == null || chosenAppearance in ThemeSettings.APPEARANCES) {
            "appearance must be one of ${ThemeSettings.APPEARANCES}"
        }
        val current = ThemeSettings.fromMap(readMap("theme.toml"))
        // A null appearance is passed through unchanged, and the accent is not validated here.
        writeTheme(current.withChoice(accent, appearance = chosenAppearance))
        reload()
    }

    /** Promote (`true`) or restore (`false`) transparent chrome to opaque — see [ThemeSettings.reduceTransparency]. */
    fun setReduceTransparency(on: Boolean) {
        // The existing file is read back so that only reduceTransparency changes and the other
        // fields keep their stored values.
        writeTheme(ThemeSettings.fromMap(readMap("theme.toml")).copy(reduceTransparency = on))
        reload()
    }

    /** Round-trip [on] through the same theme.toml/reload commit path as [setReduceTransparency]. */
    fun setMonochromeIcons(on: Boolean) {
        writeTheme(ThemeSettings.fromMap(readMap("theme.toml")).copy(monochromeIcons = on))
        reload()
    }

    private fun writeTheme(settings: ThemeSettings) {
        val target = File(root, "theme.toml")
        val tmp = File(root, "theme.toml.tmp")
        tmp.writeText(
            Toml.encode(
                listOf(
                    "accent" to settings.accent,
                    "appearance" to settings.appearance,
                    "reduceTransparency" to settings.reduceTransparency,
                    "monochromeIcons" to settings.monochromeIcons,
                ),
            ),
        )
        // The rename replaces theme.toml in one step, so a reload never reads a half-written file.
        // If the rename fails, the text is copied over instead, which is not atomic, and then the
        // temp file is removed.
        if (!tmp.renameTo(target)) {
            target.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /** Reject path traversal and anything other than `.toml` / `.json` files or `theme.name`. */
    fun resolve(relative: String): File {
        val clean = relative.trim().trimStart('/')
        // Any ".." in the string is rejected, even inside a file name such as "a..toml".
        require(clean.isNotEmpty() && !clean.contains("..") && !File(clean).isAbsolute) { "invalid path" }
        require(clean.endsWith(".toml") || clean == "theme.name" || clean.endsWith(".json")) {
            "only .toml, palette.json, or theme.name allowed"
        }
        // canonicalFile resolves symlinks and "." segments, so the prefix check compares real
        // locations.
        val file = File(root, clean).canonicalFile
        require(file.path.startsWith(root.canonicalFile.path)) { "path escapes config root" }
        return file
    }

    private fun load(): DeftConfig {
        ensureUserTree()

        val themeMap = readMap("theme.toml")
        val theme = ThemeSettings.fromMap(themeMap)
        // dark follows the chosen appearance, while systemDark always reflects the device. With
        // appearance "light" and the device in night mode, dark is false and systemDark is true.
        val dark = when (theme.appearance) {
            "light" -> false
            "dark" -> true
            else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
        val systemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val wallpaperColor =
            if (theme.accent == "wallpaper") Palette.wallpaperAccent(context, dark) else null
        val tier = DeviceTierStore.tier(context)
        val resolved = Palette.resolve(theme, wallpaperColor, systemDark, tier)
        Palette.publish(resolved)

        val shell = parseShell(readMap("shell.toml"))
        val home = parseHome(readMap("home.toml"))
        val agent = parseAgent(readMap("agent.toml"))
        // Publish the parsed limits as the active ones.
        val pathSettings = parseLimits(readMap("limits.toml"))
        app.deft.workspace.DeftPaths.setActive(pathSettings)

        return DeftConfig(Palette.colors(resolved), shell, home, agent, theme, pathSettings, resolved.opaqueMaterial)
    }

    /**
     * A missing file yields an empty map, so each parser falls back to its defaults.
     */
    private fun readMap(relative: String): Map<String, String> {
        val file = File(root, relative)
        return if (file.isFile) Toml.parse(file.readText()) else emptyMap()
    }

    /**
     * Seed [root] from `assets/config` on first run. On later runs migrate the legacy theme files and
     * copy only files that aren't present yet, so a config file that ships with a newer APK appears
     * without touching (or overwriting) the user's edits to the files they already have.
     */
    private fun ensureUserTree() {
        if (!root.exists()) {
            copyAssets("config", root)
        } else {
            migrateLegacyTheme()
            seedMissing("config", root)
        }
    }

    /** Copy only the assets tree entries that aren't already on disk; never overwrite existing user files. */
    private fun seedMissing(assetDir: String, dest: File) {
        dest.mkdirs()
        val children = context.assets.list(assetDir) ?: return
        for (child in children) {
            val sub = "$assetDir/$child"
            val grandchildren = context.assets.list(sub)
            val target = File(dest, child)
            // AssetManager lists a plain file as having no children, so an empty listing is
            // treated as a file to copy.
            if (!grandchildren.isNullOrEmpty()) {
                seedMissing(sub, target)
            } else if (!target.exists()) {
                target.outputStream().use { out -> context.assets.open(sub).use { it.copyTo(out) } }
            }
        }
    }

    private fun copyAssets(assetDir: String, dest: File) {
        dest.mkdirs()
        val children = context.assets.list(assetDir) ?: return
        for (child in children) {
            val sub = "$assetDir/$child"
            val grandchildren = context.assets.list(sub)
            if (grandchildren.isNullOrEmpty()) {
                File(dest, child).outputStream().use { out ->
                    context.assets.open(sub).use { it.copyTo(out) }
                }
            } else {
                copyAssets(sub, File(dest, child))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun watch() {
        // Stopping the old watch makes it deliver IN_IGNORED, which onEvent skips, so replacing
        // the observer does not cause a reload by itself.
        observer?.stopWatching()
        val fileObserver = object : FileObserver(
            root,
            MODIFY or CLOSE_WRITE or MOVED_TO or MOVED_FROM or CREATE or DELETE,
        ) {
            override fun onEvent(event: Int, path: String?) {
                // 0x8000: inotify's IN_IGNORED, sent when the watch is removed.
                if ((event and 0x8000) != 0) return
                reload()
            }
        }
        fileObserver.startWatching()
        observer = fileObserver
    }

    /**
     * Convert a pre-theme.toml config (theme.name / palette.json / colors.toml) into theme.toml,
     * then retire the old files (renamed, not deleted).
     */
    private fun migrateLegacyTheme() {
        // This migration runs only when theme.toml is absent. Renaming the legacy files afterward
        // keeps it from running again.
        if (File(root, "theme.toml").isFile) return
        val legacyName = File(root, "theme.name")
        val legacyJson = File(root, "palette.json")
        val legacyLegacy = File(root, "colors.toml")
        if (!legacyName.isFile && !legacyJson.isFile && !legacyLegacy.isFile) return

        val legacyColors = if (legacyLegacy.isFile) Toml.parse(legacyLegacy.readText()) else emptyMap()
        val result = ThemeMigration.migrate(
            themeName = legacyName.takeIf { it.isFile }?.readText(),
            paletteJson = legacyJson.takeIf { it.isFile }?.readText(),
            colorsMode = legacyColors["mode"],
            colorsAccent = legacyColors["accent"],
        )
        writeTheme(result.settings)
        result.warnings.forEach { Log.w(TAG, it) }

        if (legacyName.isFile) legacyName.renameTo(File(root, "theme.name.legacy"))
        if (legacyLegacy.isFile) legacyLegacy.renameTo(File(root, "colors.toml.legacy"))
        if (legacyJson.isFile) legacyJson.renameTo(File(root, "palette.legacy.json"))
    }

    companion object {
        private const val TAG = "ConfigStore"

        fun defaults(): DeftConfig = DeftConfig(
            colors = Palette.colors(Palette.resolve(ThemeSettings(), wallpaper = null, systemDark = false)),
            shell = parseShell(emptyMap()),
            home = parseHome(emptyMap()),
            agent = parseAgent(emptyMap()),
            theme = ThemeSettings(),
            limits = DeftPaths.defaultLimits(),
        )
    }
}
