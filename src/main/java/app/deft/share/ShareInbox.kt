/*
 * Stages shared attachments on disk per app, in a directory named by hashing the app id, and hands
 * each one back once. store streams an input into a .bin file under per-item and per-app quotas
 * and then writes a .meta file holding the timestamp, mime type and name. usage, full and sweep
 * all read those .meta timestamps to decide which items are still fresh within TTL_MS. take reads
 * and deletes the matching pair, so a second take of the same id returns null.
 */
package app.deft.share

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Narrow, app-private staging for cross-app intent attachments. We MATERIALIZE a small,
 * short-lived copy per app and guard every step. Items are moved out (consumed) exactly once
 * when the mini-app takes them, so they can't be replayed.
 */
class ShareInbox(
    private val root: File,
    private val maxAppItems: Int = MAX_APP_ITEMS,
    private val maxAppBytes: Long = MAX_APP_BYTES,
) {
    /**
     * The id becomes a 64-character hex SHA-256 digest, so any id, including one with slashes,
     * maps to a single directory directly under root; an empty id throws.
     */
    private fun appDir(webAppId: String): File {
        require(webAppId.isNotEmpty()) { "empty app id" }
        val h = java.security.MessageDigest.getInstance("SHA-256").digest(webAppId.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(root, h)
    }

    data class Item(val id: String, val name: String, val mime: String, val size: Long)

    /** Stream one item into app-scoped staging. Null if quotas are full, the input exceeds them, or it is empty. */
    fun store(webAppId: String, name: String, mime: String, input: InputStream, now: Long): Item? {
        val dir = appDir(webAppId).apply { mkdirs() }
        val (count, bytes) = usage(dir, now)
        if (count >= maxAppItems || bytes >= maxAppBytes) return null
        /**
         * Example: with 48 MiB already used of 50 MiB, the allowance is min(5 MiB, 2 MiB) = 2 MiB.
         */
        val allowance = minOf(MAX_ITEM_BYTES, maxAppBytes - bytes)
        val id = UUID.randomUUID().toString()
        val file = File(dir, "$id.bin")
        var size = 0L
        file.outputStream().use { out ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                size += n
                // The stream is cut off as soon as the running total passes the allowance, and the
                // partial .bin file is deleted.
                if (size > allowance) {
                    out.close()
                    file.delete()
                    return null
                }
                out.write(buf, 0, n)
            }
        }
        /**
         * Empty input leaves no file behind.
         */
        if (size == 0L) { file.delete(); return null }
        /**
         * CR, LF, slash and backslash become underscores, and the name is cut to 120 characters; a
         * blank name becomes "shared".
         */
        val safeName = name.replace(Regex("[\\r\\n/\\\\]"), "_").take(120).ifBlank { "shared" }
        val safeMime = mime.takeIf { TYPE.matches(it) } ?: "application/octet-stream"
        /**
         * The .meta file is written after the .bin file, and usage only counts items that have a
         * .meta file.
         */
        File(dir, "$id.meta").writeText("$now\n$safeMime\n$safeName")
        return Item(id, safeName, safeMime, size)
    }

    fun full(webAppId: String, now: Long): Boolean {
        val dir = appDir(webAppId)
        val (count, bytes) = usage(dir, now)
        return count >= maxAppItems || bytes >= maxAppBytes
    }

    private fun usage(dir: File, now: Long): Pair<Int, Long> {
        var count = 0
        var bytes = 0L
        dir.listFiles { f -> f.name.endsWith(".meta") }?.forEach { meta ->
            val ts = runCatching { meta.readLines().first().toLong() }.getOrDefault(0L)
            val age = now - ts
            if (age in 0..TTL_MS) {
                count++
                bytes += File(dir, meta.name.removeSuffix(".meta") + ".bin").length()
            }
        }
        return count to bytes
    }

    /** Consume one item: return its bytes + mime and delete it. Null if absent/expired. */
    fun take(webAppId: String, id: String, now: Long): Pair<ByteArray, String>? {
        // Only 36 hex digits or dashes are accepted, which is the UUID form, so the id can't carry
        // a path.
        if (!ID.matches(id)) return null
        val dir = appDir(webAppId)
        val data = File(dir, "$id.bin")
        val meta = File(dir, "$id.meta")
        if (!data.isFile || !meta.isFile) return null
        val lines = meta.readLines()
        val ts = lines.getOrNull(0)?.toLongOrNull() ?: 0L
        val mime = lines.getOrNull(1) ?: "application/octet-stream"
        val fresh = (now - ts) in 0..TTL_MS
        val bytes = if (fresh) data.readBytes() else null
        // Both files are deleted even when the item is stale, so a stale item yields null and is
        // gone.
        data.delete(); meta.delete()
        return bytes?.let { it to mime }
    }

    fun sweep(now: Long, webAppId: String? = null) {
        // Given an app id, that app's whole directory is removed regardless of age.
        if (webAppId != null) { appDir(webAppId).deleteRecursively(); return }
        root.listFiles()?.forEach { dir ->
            dir.listFiles { f -> f.name.endsWith(".meta") }?.forEach { meta ->
                val ts = runCatching { meta.readLines().first().toLong() }.getOrDefault(0L)
                if ((now - ts) !in 0..TTL_MS) {
                    File(dir, meta.name.removeSuffix(".meta") + ".bin").delete()
                    meta.delete()
                }
            }
        }
    }

    companion object {
        const val MAX_ITEMS = 10
        const val MAX_ITEM_BYTES = 5L * 1024 * 1024
        const val MAX_APP_ITEMS = 50
        const val MAX_APP_BYTES = 50L * 1024 * 1024
        /**
         * 24 hours, which is 86,400,000 ms.
         */
        const val TTL_MS = 24L * 60L * 60L * 1000L
        private val ID = Regex("^[0-9a-f-]{36}$")
        private val TYPE = Regex("^[a-z0-9.+-]+/[a-z0-9.+*-]+$")

        fun forFilesDir(filesDir: File): ShareInbox =
            ShareInbox(File(filesDir, "deft/share-inbox"))
    }
}
