package app.deft.workspace

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Zip export/import of a project. Imports write files individually; zip-slip, symlinks, duplicate
 * entries and an oversized package reject the whole archive, anything else is skipped per file
 * and reported back. The same scrub rules apply to every path.
 */
object AppArchive {
  data class ImportReport(val files: Int, val skipped: List<String>)

  /** Zips the project tree at [src] into [out]. */
  fun export(src: File, out: OutputStream) {
    /**
     * Canonical root so relativeTo yields paths free of symlink or dot segments.
     */
    val root = src.canonicalFile
    require(root.isDirectory) { "not a directory" }
    ZipOutputStream(out).use { zip ->
      root.walkTopDown().forEach { file ->
        if (!file.isFile) return@forEach
        // Zip entry names use '/', so Windows separators are rewritten before the scrub.
        val rel = file.relativeTo(root).path.replace('\\', '/')
        if (rel.isEmpty()) return@forEach
        // The same scrub rules as import gate export: a package then round-trips exactly.
        val safe = runCatching { DeftPaths.parse(rel) }.getOrNull() ?: return@forEach
        zip.putNextEntry(ZipEntry(safe.normalized))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
      }
    }
  }

  /**
   * Extracts [input] into [dest]. Rejects traversal, symlinks, duplicate entries and an oversized
   * package; skips the rest.
   */
  fun import(dest: File, input: InputStream): ImportReport {
    // Canonical, so the prefix check on each canonical output path compares like with like.
    val root = dest.canonicalFile
    root.mkdirs()
    var files = 0
    val skipped = mutableListOf<String>()
    var totalBytes = 0L
    val seen = LinkedHashSet<String>()
    try {
      ZipInputStream(input).use { zip ->
        while (true) {
          val entry = zip.nextEntry ?: break
          val name = entry.name.replace('\\', '/')
          try {
            // Directories are recreated from file parents, so their entries carry nothing; finally
            // still closes the entry.
            if (entry.isDirectory) continue
            // Any "..", even inside a name like "a..b", rejects the package before parsing.
            if (name.startsWith("/") || name.contains("..")) throw IllegalArgumentException("zip-slip: $name")
            val safe = DeftPaths.parse(name)
            // Duplicate normalized names are rejected, never skipped.
            if (!seen.add(safe.normalized)) throw IllegalArgumentException("duplicate zip entry: ${safe.normalized}")
            // The file count is checked before reading, so an over-count entry costs no bytes.
            DeftPaths.requireFileBudget(files, newFile = true)
            // Enforce the size budget on actual bytes, not on the zip's self-reported entry size.
            val bytes = readBounded(zip, DeftPaths.active.maxPackageBytes - totalBytes)
              ?: throw IllegalArgumentException("package larger than ${DeftPaths.active.maxPackageBytes} bytes")
            // Remaining budget shrinks per entry: a 10 MB limit with 9 MB read leaves 1 MB for the
            // next.
            totalBytes += bytes.size
            DeftPaths.requireContentSize(safe, bytes.size)
            // Canonicalizing resolves symlinked parents, so a path escaping through one fails the
            // prefix check.
            val out = File(root, safe.normalized).canonicalFile
            if (!out.path.startsWith(root.path)) throw IllegalArgumentException("zip-slip: $name")
            out.parentFile?.mkdirs()
            out.writeBytes(bytes)
            // Checked after writing, so the written target is deleted before rejecting.
            if (Files.isSymbolicLink(out.toPath())) {
              out.delete()
              throw IllegalArgumentException("symlinks are not allowed: $name")
            }
            files++
          } catch (e: IllegalArgumentException) {
            // Security rejections fail the whole package; everything else is skipped per file.
            val m = e.message.orEmpty()
            // Files already written before a rejection stay on disk.
            if (m.startsWith("zip-slip") || m.startsWith("symlinks")
              || m.startsWith("duplicate") || m.startsWith("package larger")) throw e
            skipped += "$name: ${e.message}"
          } finally {
            zip.closeEntry()
          }
        }
      }
    } catch (e: ZipException) {
      // Archives the zip reader refuses are rejected as a whole.
      throw IllegalArgumentException("zip-slip: ${e.message}", e)
    }
    // An archive of only directory entries, or none, is rejected; one whose files were all skipped
    // is not.
    require(files > 0 || skipped.isNotEmpty()) { "empty package" }
    return ImportReport(files, skipped)
  }

  /** Reads at most [limit] bytes; null = over budget. */
  fun readBounded(input: InputStream, limit: Long): ByteArray? {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    var total = 0L
    while (true) {
      val n = input.read(buf)
      if (n < 0) break
      total += n
      // Checked before buffering, so more than limit bytes are never kept; limit 0 accepts only
      // empty entries.
      if (total > limit) return null
      out.write(buf, 0, n)
    }
    return out.toByteArray()
  }
}
