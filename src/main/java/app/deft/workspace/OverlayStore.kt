package app.deft.workspace

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device overlay store for packaged publications.
 *
 * The bundled markdown is the merge *base*; author edits are stored as an
 * overlay on top of it. [reset] drops the overlay and returns to the base.
 *
 * Layout:
 *   filesDir/deft/overlay/<origin-id>/…  edited payload (overlaid on the base)
 *   filesDir/deft/overlay/<origin-id>.json  metadata (below)
 *
 * Metadata JSON:
 *   { "base_version": "<packaged manifest version>",
 *     "files": { "Foo.md": { "base_sha256": "<hex>" } },   // path → upstream fingerprint
 *     "deleted": ["Foo.md"] }
 *
 * Per-file base fingerprints: an edited file whose packaged base changed (or
 * vanished) is a conflict until the owner picks Keep mine / Take update.
 * [read] returns an empty baseline when the metadata file is absent.
 */
object OverlayStore {

    /** `filesDir/deft/overlay/<appId>` */
    fun dir(context: Context, appId: String): File =
        File(context.filesDir, "deft/overlay/$appId")

    /** Sibling metadata file `deft/overlay/<origin>.json`, NOT inside the payload tree. */
    fun metaFile(overlayDir: File): File =
        File(overlayDir.parentFile, "${overlayDir.name}.json")

    /** Paths marked deleted in the overlay. */
    fun deleted(overlayDir: File): Set<String> = read(overlayDir).deleted

    data class Entry(val path: String, val baseSha256: String?)

    /** Parsed metadata. `baseSha256` is null when the packaged base didn't have the file. */
    data class Meta(val baseVersion: String, val files: Map<String, Entry>, val deleted: Set<String>)

    /** Metadata; an empty baseline when the metadata file is absent. */
    fun read(overlayDir: File): Meta {
        val meta = metaFile(overlayDir)
        /**
         * A blank baseVersion here lets the first write's version be stored, through ifBlank.
         */
        if (!meta.isFile) return Meta("", emptyMap(), emptySet())
        val o = JSONObject(meta.readText())
        val files = mutableMapOf<String, Entry>()
        val filesObj = o.optJSONObject("files") ?: JSONObject()
        val keys = filesObj.keys()
        while (keys.hasNext()) {
            val path = keys.next()
            // A files entry that is not an object is skipped instead of failing the whole read.
            val entry = filesObj.optJSONObject(path) ?: continue
            // opt returns JSONObject.NULL for a JSON null, and its toString is "null". Without
            // this filter it would be kept as a fingerprint that never matches.
            val sha = entry.opt("base_sha256")?.takeIf { it != JSONObject.NULL }?.toString()
            files[path] = Entry(path, sha)
        }
        val deleted = mutableSetOf<String>()
        val arr = o.optJSONArray("deleted") ?: JSONArray()
        for (i in 0 until arr.length()) deleted.add(arr.getString(i))
        return Meta(o.optString("base_version"), files, deleted)
    }

    /**
     * Write/replace an edited file into the overlay, recording `baseSha256` (the
     * packaged file's fingerprint, or null if it didn't exist). Idempotent:
     * repeat saves keep the FIRST-seen base fingerprint so the conflict baseline
     * stays anchored to what the overlay diverged from. Clears any deletion
     * marker for the path. IOException propagates.
     */
    fun writeFile(
        overlayDir: File,
        relative: String,
        bytes: ByteArray,
        baseSha256: String?,
        baseVersion: String,
    ) {
        // The same normalized form serves as both the payload path and the metadata key, so both
        // stay in step.
        val path = DeftPaths.parse(relative).normalized
        val target = File(overlayDir, path)
        target.parentFile?.mkdirs()
        // The payload is written before the metadata. If writing throws, the metadata is left
        // untouched.
        target.writeBytes(bytes)
        val meta = read(overlayDir)
        val files = meta.files.toMutableMap()
        val prior = files[path]
        // A prior entry wins even when its baseline is null. For example, a file first saved with
        // no packaged base keeps null on every later save.
        val baseline = if (prior != null) prior.baseSha256 else baseSha256
        files[path] = Entry(path, baseline)
        val deleted = meta.deleted.toMutableSet().apply { remove(path) }
        save(overlayDir, meta.copy(baseVersion = baseVersion.ifBlank { meta.baseVersion }, files = files, deleted = deleted))
    }

    /** Mark `relative` deleted relative to the packaged base in the overlay. */
    fun deletePath(overlayDir: File, relative: String, baseVersion: String) {
        val path = DeftPaths.parse(relative).normalized
        File(overlayDir, path).delete()
        val meta = read(overlayDir)
        val files = meta.files.toMutableMap()
        // A deleted path loses its baseline, so firstConflict never reports it.
        files.remove(path)
        val deleted = meta.deleted.toMutableSet().apply { add(path) }
        save(overlayDir, meta.copy(baseVersion = baseVersion.ifBlank { meta.baseVersion }, files = files, deleted = deleted))
    }

    /**
     * The first packaged [baseDir] path whose current fingerprint diverges from
     * the overlay's recorded baseline, i.e. an unresolved conflict. Returns null
     * when the overlay is clean (or absent).
     */
    fun firstConflict(baseDir: File, overlayDir: File): String? {
        val meta = read(overlayDir)
        return meta.files.values.firstOrNull { entry ->
            val packaged = File(baseDir, entry.path)
            val current = if (packaged.isFile) sha256(packaged) else null
            // A conflict is reported both when a recorded base has vanished (current null) and
            // when a file recorded as new now exists upstream.
            current != entry.baseSha256
        }?.path
    }

    /** Resolve a conflict by keeping mine: re-anchor the recorded baseline to the current packaged file (or clear it). */
    fun keepMine(baseDir: File, overlayDir: File, path: String) {
        val rel = DeftPaths.parse(path).normalized
        val meta = read(overlayDir)
        // An unknown path is a no-op and leaves the metadata unchanged.
        val entry = meta.files[rel] ?: return
        val packaged = File(baseDir, rel)
        val current = if (packaged.isFile) sha256(packaged) else null
        val files = meta.files.toMutableMap()
        files[rel] = entry.copy(baseSha256 = current)
        save(overlayDir, meta.copy(files = files))
    }

    /** Resolve a conflict by taking the upstream update: drop the overlay edit (and its baseline). */
    fun takeUpstream(overlayDir: File, path: String) {
        val rel = DeftPaths.parse(path).normalized
        File(overlayDir, rel).delete()
        val meta = read(overlayDir)
        val files = meta.files.toMutableMap()
        files.remove(rel)
        // Deletion markers and base_version are kept; only this path's edit and baseline go.
        save(overlayDir, meta.copy(files = files))
    }

    /** Owner Reset: drop ALL edits + deletions, back to the packaged base. */
    fun reset(overlayDir: File) {
        // The payload tree and its sibling metadata file are separate, so both must be removed.
        overlayDir.deleteRecursively()
        metaFile(overlayDir).delete()
    }

    /** SHA-256 lowercase hex — the upstream-baseline fingerprint. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Streamed in 8 KB chunks, so large files are never held in memory whole.
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return hex(digest.digest())
    }

    private fun hex(raw: ByteArray): String = buildString {
        // Formatter treats a negative Byte as unsigned, so -1 renders as "ff" and every byte gives
        // two digits.
        for (b in raw) append("%02x".format(b))
    }

    private fun save(overlayDir: File, meta: Meta) {
        val files = JSONObject()
        // Sorting gives identical output for identical metadata.
        for (entry in meta.files.values.sortedBy { it.path }) {
            files.put(entry.path, JSONObject().put("base_sha256", entry.baseSha256 ?: JSONObject.NULL))
        }
        val deleted = JSONArray().apply { meta.deleted.sorted().forEach { put(it) } }
        val o = JSONObject()
            .put("base_version", meta.baseVersion)
            .put("files", files)
            .put("deleted", deleted)
        val target = metaFile(overlayDir)
        target.parentFile?.mkdirs()
        target.writeText(o.toString())
    }
}
