package app.deft.workspace

import java.io.File

/**
 * App-relative paths and the storage limits they are held to.
 *
 * [parse] accepts a relative path and gives its canonical form (`a/./b//c.js` → `a/b/c.js`);
 * absolute paths, `..` segments, backslashes and control characters are refused. The limits in
 * force come from limits.toml ([setActive], published by the config store); [defaultLimits] holds
 * the values used until then.
 */
object DeftPaths {

    /** Per-file byte caps (text and binary), the file count and the whole-package byte cap. */
    data class Limits(
        val maxTextBytes: Long,
        val maxBinaryBytes: Long,
        val maxFiles: Int,
        val maxPackageBytes: Long,
    )

    /** Size caps a package is verified under: the whole package and each binary file. */
    data class Caps(val packageBytes: Long, val binaryBytes: Long)

    /** A checked relative path in its canonical form. */
    data class RelPath(val normalized: String) {
        /** The last segment. */
        val name: String get() = normalized.substringAfterLast('/')
    }

    private const val KIB = 1024L
    private const val MIB = 1024L * 1024L

    /** The longest accepted path and segment, in chars. */
    private const val MAX_PATH = 1024
    private const val MAX_SEGMENT = 255

    private val TEXT_EXTS = setOf(
        "html", "htm", "css", "js", "mjs", "json", "webmanifest", "svg", "md", "txt", "xml", "csv", "toml",
    )

    @Volatile
    private var current: Limits = defaultLimits()

    /** The limits in force. */
    val active: Limits get() = current

    /** Publishes [limits] as the ones in force. */
    fun setActive(limits: Limits) {
        current = limits
    }

    /** Text 512 KiB, binary 2 MiB, 256 files, package 25 MiB. */
    fun defaultLimits(): Limits = Limits(512 * KIB, 2 * MIB, 256, 25 * MIB)

    /** Limits from limits.toml, each clamped to its range: text 512 KiB–4 MiB, binary 2–8 MiB,
     *  files 256–1024, package 10–64 MiB. */
    fun clampLimits(maxTextBytes: Int, maxBinaryBytes: Int, maxFiles: Int, maxPackageBytes: Int): Limits = Limits(
        maxTextBytes = maxTextBytes.toLong().coerceIn(512 * KIB, 4 * MIB),
        maxBinaryBytes = maxBinaryBytes.toLong().coerceIn(2 * MIB, 8 * MIB),
        maxFiles = maxFiles.coerceIn(256, 1024),
        maxPackageBytes = maxPackageBytes.toLong().coerceIn(10 * MIB, 64 * MIB),
    )

    /** The caps of an ordinary package, from the active limits. */
    fun normalCaps(): Caps = Caps(active.maxPackageBytes, active.maxBinaryBytes)

    /** The caps of an app granted "storage.large": up to [freeBytes], never below the normal caps. */
    fun largeCaps(freeBytes: Long): Caps {
        val normal = normalCaps()
        return Caps(maxOf(normal.packageBytes, freeBytes), maxOf(normal.binaryBytes, freeBytes))
    }

    /** Checks [raw] and returns its canonical form; throws IllegalArgumentException when refused. */
    fun parse(raw: String): RelPath {
        if (raw.isEmpty()) throw IllegalArgumentException("empty path")
        if (raw.length > MAX_PATH) throw IllegalArgumentException("path longer than $MAX_PATH chars")
        if (raw.startsWith("/")) throw IllegalArgumentException("absolute path: $raw")
        if (raw.contains('\\')) throw IllegalArgumentException("backslash in path: $raw")
        if (raw.any { it < ' ' || it == '\u007f' }) throw IllegalArgumentException("control character in path")
        val segments = raw.split('/').filter { it.isNotEmpty() && it != "." }
        if (segments.any { it == ".." }) throw IllegalArgumentException("path leaves the app: $raw")
        if (segments.isEmpty()) throw IllegalArgumentException("empty path")
        if (segments.any { it.length > MAX_SEGMENT }) throw IllegalArgumentException("path segment longer than $MAX_SEGMENT chars")
        return RelPath(segments.joinToString("/"))
    }

    /** True for names the runtime serves and lints as text. */
    fun isTextFileName(name: String): Boolean =
        name.substringAfterLast('/').substringAfterLast('.', "").lowercase() in TEXT_EXTS

    fun isWasmFileName(name: String): Boolean = name.lowercase().endsWith(".wasm")

    /** Text files are held to the text cap, every other file to [binaryCap]. */
    fun requireContentSize(path: RelPath, size: Long, binaryCap: Long = active.maxBinaryBytes) {
        val limit = if (isTextFileName(path.name)) active.maxTextBytes else binaryCap
        if (size > limit) throw IllegalArgumentException("${path.normalized} is $size bytes; the limit is $limit")
    }

    fun requireContentSize(path: RelPath, size: Int, binaryCap: Long = active.maxBinaryBytes) =
        requireContentSize(path, size.toLong(), binaryCap)

    /** Refuses a new file when [count] files already fill the active file limit. */
    fun requireFileBudget(count: Int, newFile: Boolean) {
        if (newFile && count >= active.maxFiles) {
            throw IllegalArgumentException("too many files: the limit is ${active.maxFiles}")
        }
    }

    /** Regular files under [dir], at any depth. */
    fun countFiles(dir: File): Int = dir.walkTopDown().count { it.isFile }
}
