package app.deft.workspace

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * App-owned file history. Snapshots live in the app's private files dir, outside the
 * workspace.
 *
 * Blobs are content-addressed (each file is hashed while it streams in), so identical
 * versions across a workspace's whole history are stored once. Storage is bounded in two
 * ways: an aggregate byte budget [MAX_BYTES] across every blob, and a session cap
 * [MAX_SESSIONS].
 */
object AppHistory {
    /** Oldest sessions are evicted once this many accumulate, bounding the session log. */
    private const val MAX_SESSIONS = 200

    /** Aggregate blob budget across all sessions. Eviction always keeps at least one session. */
    private const val MAX_BYTES = 50L * 1024 * 1024

    fun remember(context: Context, root: File, relative: String, sessionId: String = "default", actor: String = "agent") {
        store(context).remember(root, relative, sessionId, actor)
    }

    /** Restores the most recent session; returns a short summary. */
    fun undo(context: Context, root: File): String = store(context).undo(root)

    /** Zips every file in the workspace root under its tree plus a `history.json` manifest,
     *  streamed straight to the caller's sink. */
    @Throws(FileNotFoundException::class)
    fun export(context: Context, root: File, out: OutputStream) = store(context).export(root, out)

    private fun store(context: Context): Store = Store(File(context.filesDir, "deft/history"))

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private data class Snap(val path: String, val hash: String, val existed: Boolean)

    private data class Session(
        val time: Long,
        val actor: String,
        val sessionId: String,
        val paths: MutableList<Snap>,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("time", time)
            .put("actor", actor)
            .put("session_id", sessionId)
            .put("paths", JSONArray().also { arr ->
                paths.forEach {
                    arr.put(
                        JSONObject().put("path", it.path).put("hash", it.hash).put("existed", it.existed)
                    )
                }
            })

        companion object {
            @Throws(JSONException::class)
            fun fromJson(obj: JSONObject): Session {
                val paths = mutableListOf<Snap>()
                val arr = obj.optJSONArray("paths") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    paths += Snap(
                        item.getString("path"),
                        item.getString("hash"),
                        item.optBoolean("existed"),
                    )
                }
                return Session(obj.optLong("time"), obj.optString("actor", "agent"), obj.optString("session_id", "default"), paths)
            }
        }
    }

    class Store(private val home: File) {
        private fun blobDir() = File(home, "blobs")

        private fun logFile(root: File): File {
            // Each workspace root gets its own log, keyed by its canonical path. `take(16)` keeps
            // 16 of the 64 hex characters, i.e. 64 bits of the digest.
            val digest = sha256(root.canonicalPath.toByteArray(Charsets.UTF_8))
            return File(home, "logs/${digest.take(16)}.log")
        }

        /** Snapshots the current content of [relative]; only the first touch per path within
         *  a session sticks, so undo restores the version before the whole session. */
        fun remember(root: File, relative: String, sessionId: String, actor: String) {
            val rel = DeftPaths.parse(relative).normalized
            // An empty normalized path names the root itself, which is never snapshotted.
            if (rel.isEmpty()) return
            val live = File(root, rel)
            val existed = live.isFile
            // Content-addressed: the hash is computed while streaming into the blob.
            val hash = if (existed) storeBlob(live) else sha256(ByteArray(0))
            val sessions = read(root).toMutableList()
            val current = sessions.lastOrNull()
            val snap = Snap(rel, hash, live.isFile)
            // Only the last session can be extended. Returning to an earlier session id after
            // another has started opens a fresh session.
            if (current != null && current.sessionId == sessionId) {
                // The first snapshot of a path wins, so undo restores the content from before the
                // session's first change.
                if (current.paths.none { it.path == rel }) current.paths += snap
            } else {
                sessions += Session(System.currentTimeMillis(), actor, sessionId, mutableListOf(snap))
            }
            write(root, prune(root, sessions))
        }

        fun undo(root: File): String {
            val sessions = read(root).toMutableList()
            if (sessions.isEmpty()) return "nothing to undo"
            // The session is popped before restoring. An early return below skips the log rewrite,
            // so the session stays logged while paths before it are already restored.
            val session = sessions.removeAt(sessions.lastIndex)
            for (snap in session.paths) {
                val target = File(root, snap.path)
                if (!snap.existed) {
                    // A path that did not exist before the session is removed on undo.
                    target.delete()
                    continue
                }
                val blob = File(blobDir(), snap.hash)
                if (!blob.isFile) return "missing snapshot for ${snap.path}"
                target.parentFile?.mkdirs()
                blob.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            }
            write(root, sessions)
            return "restored ${session.paths.size} file(s) from ${session.sessionId}"
        }

        @Throws(FileNotFoundException::class)
        fun export(root: File, out: OutputStream) {
            ZipOutputStream(out).use { zip ->
                if (root.isDirectory) {
                    root.walkTopDown().filter { it.isFile }.forEach { file ->
                        val rel = file.relativeTo(root).path.replace('\\', '/')
                        // Paths that `DeftPaths.parse` rejects are left out of the archive instead
                        // of failing the export.
                        val safe = runCatching { DeftPaths.parse(rel) }.getOrNull() ?: return@forEach
                        zip.putNextEntry(ZipEntry(safe.normalized))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
                zip.putNextEntry(ZipEntry("history.json"))
                zip.write(JSONArray().also { arr -> read(root).forEach { arr.put(it.toJson()) } }
                    .toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }

        /**
         * Streams [source] into its content-addressed blob, hashing in the same pass. The
         * temp file is named with a nanoTime suffix and only renamed to the digest once
         * complete.
         */
        private fun storeBlob(source: File): String {
            blobDir().mkdirs()
            val temp = File(blobDir(), ".tmp-" + System.nanoTime())
            val digest = MessageDigest.getInstance("SHA-256")
            return try {
                source.inputStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                val hash = digest.digest().hex()
                val final = File(blobDir(), hash)
                when {
                    // Identical content already has a blob, so the new copy is dropped. This is
                    // what stores each version once.
                    final.isFile -> temp.delete()
                    temp.renameTo(final) -> Unit
                    else -> {
                        // Fall back to copying when the rename fails.
                        temp.inputStream().use { input -> final.outputStream().use { input.copyTo(it) } }
                        temp.delete()
                    }
                }
                hash
            } catch (error: Exception) {
                temp.delete()
                throw error
            }
        }

        /** Evicts the oldest sessions past [MAX_SESSIONS], then the oldest ones until blobs
         *  fit [MAX_BYTES], stopping at a session that holds a blob matching a file still on
         *  disk and always keeping at least one session. Blobs no retained session of any workspace references
         *  and that match no file on disk are then deleted. */
        private fun prune(root: File, sessions: MutableList<Session>): MutableList<Session> {
            // Hashing the whole workspace is costly, so live hashes are only gathered when a limit
            // is exceeded; otherwise nothing extra is protected.
            val overBudget = sessions.size > MAX_SESSIONS || blobBytes() > MAX_BYTES
            val protectedHashes = if (overBudget) currentHashes(root) else emptySet()
            // Sessions are appended in time order, so index 0 is the oldest.
            while (sessions.size > MAX_SESSIONS) sessions.removeAt(0)
            val otherHashes = otherLogHashes(root)
            while (keptBytes(sessions, protectedHashes + otherHashes) > MAX_BYTES && sessions.size > 1) {
                val oldest = sessions.first()
                // Eviction stops here rather than skipping past this session, so any session that
                // restores a file's current content keeps itself and every newer session.
                if (oldest.paths.any { it.hash in protectedHashes }) break
                sessions.removeAt(0)
            }
            // Blobs matching files now on disk are kept even when no session still refers to them.
            val referenced = (sessions.flatMap { s -> s.paths.map { it.hash } }
                .toSet() + protectedHashes + otherHashes)
            blobDir().listFiles()?.forEach { blob ->
                if (blob.isFile && blob.name !in referenced && !blob.name.startsWith(".tmp-")) blob.delete()
            }
            return sessions
        }

        /** Hashes of every file currently under [root]. */
        private fun currentHashes(root: File): Set<String> {
            if (!root.isDirectory) return emptySet()
            val digest = MessageDigest.getInstance("SHA-256")
            val out = LinkedHashSet<String>()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            root.walkTopDown().filter { it.isFile }.forEach { file ->
                digest.reset()
                file.inputStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                out += digest.digest().hex()
            }
            return out
        }

        private fun blobBytes(): Long = blobDir().listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

        /** Bytes of the blobs that [sessions] or [extra] still refer to. */
        private fun keptBytes(sessions: List<Session>, extra: Set<String>): Long {
            val keep = sessions.flatMap { s -> s.paths.map { it.hash } }.toSet() + extra
            return blobDir().listFiles()?.filter { it.isFile && it.name in keep }?.sumOf { it.length() } ?: 0L
        }

        /** Hashes referenced by the logs of every other workspace. */
        private fun otherLogHashes(root: File): Set<String> {
            val own = logFile(root).name
            return File(home, "logs").listFiles()?.filter { it.isFile && it.name != own }
                ?.flatMap { log ->
                    log.readLines().filter { it.isNotBlank() }
                        .mapNotNull { runCatching { Session.fromJson(JSONObject(it)) }.getOrNull() }
                }
                ?.flatMap { s -> s.paths.map { it.hash } }?.toSet() ?: emptySet()
        }

        private fun read(root: File): List<Session> {
            val log = logFile(root)
            if (!log.isFile) return emptyList()
            // Blank or unparseable lines are dropped, so one bad line loses only its own session.
            return log.readLines()
                .filter { it.isNotBlank() }
                .mapNotNull { runCatching { Session.fromJson(JSONObject(it)) }.getOrNull() }
        }

        private fun write(root: File, sessions: List<Session>) {
            val log = logFile(root)
            log.parentFile?.mkdirs()
            // The whole log is rewritten as one JSON object per line, oldest first.
            log.writeText(sessions.joinToString("") { it.toJson().toString() + "\n" })
        }
    }
}
