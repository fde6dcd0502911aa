/*
 * Handles file-related bridge calls for an installed web app: it looks up the app, routes on the
 * method name and returns JSON inside BridgeOutcome. The three pickers launch an activity with a
 * fresh request id. They register a deferred in BridgePicks under that id, wait up to ten minutes
 * and forget the id in a finally block. Every other operation goes through withAccess, which
 * chooses SAF mode when the app has a stored tree URI and the public Downloads directory
 * otherwise. Each handler then branches on that mode, resolving paths by walking DocumentFile
 * children or by canonicalizing a File and checking it against roots.
 */
package app.deft.bridge.modules

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgePicks
import app.deft.bridge.BridgeRequest
import app.deft.bridge.MediaPickResult
import app.deft.bridge.jsonArg
import app.deft.data.InstalledWebApp
import app.deft.ui.files.MediaPickActivity
import app.deft.ui.files.SaveAsActivity
import app.deft.ui.files.TreePickActivity
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.io.IOException
import java.util.UUID

/** files.* bridge methods: pickers, file IO and sharing. */
class FilesModule(private val context: Context) : BridgeModule {
  /**
   * The app lookup comes before the method switch, so a request from an unknown app gets
   * not_granted even for an unsupported method. files.rename reuses move, which can build its
   * destination from newName. Share and openWith reuse one handler that reads request.method to
   * choose the action.
   */
  override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
    val app =
      DeftApp.instance.repository.getApp(request.webAppId)
        ?: return BridgeOutcome.Err("not_granted", "unknown app")
    return when (request.method) {
      "files.pickTree" -> pickTree(app.id, app.filesTreeUri)
      "files.saveAs" -> saveAs(request)
      "files.listDir" -> withAccess(app) { listDir(it, app, request) }
      "files.read" -> withAccess(app) { read(it, app, request) }
      "files.write" -> withAccess(app) { write(it, app, request) }
      "files.stat" -> withAccess(app) { stat(it, app, request) }
      "files.copy" -> withAccess(app) { copy(it, app, request) }
      "files.move" -> withAccess(app) { move(it, app, request) }
      "files.rename" -> withAccess(app) { move(it, app, request) }
      "files.delete" -> withAccess(app) { delete(it, app, request) }
      "files.openWith", "files.share" -> withAccess(app) { openWith(it, app, request) }
      "files.listVolumes" -> withAccess(app) { listVolumes(it, app) }
      "files.pickMedia" -> pickMedia(request)
      else -> BridgeOutcome.Err("unsupported", request.method)
    }
  }

  /**
   * The deferred is registered before startActivity, so it already exists when TreePickActivity
   * reports back under the same requestId. A previously granted tree is passed as initialUri so
   * the picker can start there.
   */
  private suspend fun pickTree(webAppId: String, existing: String?): BridgeOutcome {
    val requestId = UUID.randomUUID().toString()
    val deferred = BridgePicks.registerTree(requestId)
    val intent =
      Intent(context, TreePickActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("requestId", requestId)
        putExtra("webAppId", webAppId)
        if (!existing.isNullOrBlank()) putExtra("initialUri", Uri.parse(existing))
      }
    context.startActivity(intent)
    try {
      // 600_000 ms is ten minutes; on timeout withTimeoutOrNull gives null, and the picker is
      // reported as cancelled.
      val uri = withTimeoutOrNull(600_000L) { deferred.await() }
      return if (uri == null) {
        BridgeOutcome.Err("cancelled", "Folder picker cancelled")
      } else {
        BridgeOutcome.Ok(buildJsonObject { put("uri", JsonPrimitive(uri)) })
      }
    } finally {
      BridgePicks.forget(requestId)
    }
  }

  private suspend fun saveAs(request: BridgeRequest): BridgeOutcome {
    // The name is capped at 120 characters, and a name that is blank after replacement falls back
    // to download. For example, a 200-character name keeps only its first 120 characters.
    val name = jsonArg(request.args, "name")?.replace(SANITIZE, "_")?.take(120)?.ifBlank { null } ?: "download"
    val b64 = jsonArg(request.args, "base64") ?: return BridgeOutcome.Err("invalid_args", "base64 required")
    val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
      ?: return BridgeOutcome.Err("invalid_args", "base64 is not valid")
    // MAX_SAVE_BYTES is 5 * 1024 * 1024 = 5,242,880, so a 5,242,881-byte payload is rejected
    // before anything is staged.
    if (bytes.size > MAX_SAVE_BYTES) return BridgeOutcome.Err("invalid_args", "file larger than $MAX_SAVE_BYTES bytes")

    val requestId = UUID.randomUUID().toString()
    // The bytes go to a cache file named by requestId, so SaveAsActivity receives a path rather
    // than the bytes in the intent. mkdirs runs first so that writeBytes has a directory to write
    // into.
    val dir = File(context.cacheDir, "saveas").also { it.mkdirs() }
    val staging = File(dir, requestId).also { it.writeBytes(bytes) }
    val deferred = BridgePicks.registerSave(requestId)
    val intent =
      Intent(context, SaveAsActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("requestId", requestId)
        putExtra("path", staging.absolutePath)
        putExtra("name", name)
      }
    context.startActivity(intent)
    try {
      val uri = withTimeoutOrNull(600_000L) { deferred.await() }
      return if (uri == null) {
        BridgeOutcome.Err("cancelled", "Save cancelled")
      } else {
        // On success only the sanitized name is returned, not the destination URI.
        BridgeOutcome.Ok(buildJsonObject { put("name", JsonPrimitive(name)) })
      }
    } finally {
      BridgePicks.forget(requestId)
      // The staging file is removed whether the user saved, cancelled or the wait timed out.
      staging.delete()
    }
  }

  private suspend fun pickMedia(request: BridgeRequest): BridgeOutcome {
    val requestId = UUID.randomUUID().toString()
    val deferred = BridgePicks.registerMedia(requestId)
    val mime = jsonArg(request.args, "mime") ?: "image/*"
    val intent =
      Intent(context, MediaPickActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("requestId", requestId)
        putExtra("mime", mime)
      }
    context.startActivity(intent)
    try {
      // A timeout becomes an empty MediaPickResult, so the single uri null check below covers both
      // timeout and cancel.
      val result = withTimeoutOrNull(600_000L) { deferred.await() } ?: MediaPickResult(null, null)
      return if (result.uri == null) {
        BridgeOutcome.Err("cancelled", "Media picker cancelled")
      } else {
        BridgeOutcome.Ok(
          buildJsonObject {
            put("uri", JsonPrimitive(result.uri))
            // A missing mime in the result is reported as application/octet-stream.
            put("mime", JsonPrimitive(result.mime ?: "application/octet-stream"))
          },
        )
      }
    } finally {
      BridgePicks.forget(requestId)
    }
  }

  /**
   * treeUri is set only for SAF mode, which is why the SAF branches below can use
   * access.treeUri!!.
   */
  private data class FileAccess(val mode: AccessMode, val treeUri: String? = null)

  private enum class AccessMode { SAF, DOWNLOAD }

  /**
   * A null or blank filesTreeUri means no folder was granted, so the operation runs against the
   * Downloads roots instead.
   */
  private fun withAccess(app: InstalledWebApp, block: (FileAccess) -> BridgeOutcome): BridgeOutcome {
    return if (!app.filesTreeUri.isNullOrBlank()) {
      block(FileAccess(AccessMode.SAF, app.filesTreeUri))
    } else {
      block(FileAccess(AccessMode.DOWNLOAD))
    }
  }

  /**
   * There is a single root, the canonical public Downloads directory. It is canonical so that
   * resolveFile compares it against canonical paths of the same form.
   */
  private fun roots(webAppId: String): List<File> =
    listOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile)

  /**
   * canonicalFile resolves .. segments and symlinks before the prefix test, and the trailing slash
   * stops a sibling such as /r/Downloads2 from matching root /r/Downloads. For example,
   * /r/Downloads/../x becomes /r/x, fails the test and throws SecurityException. Callers wrap this
   * in runCatching and turn the exception message into a not_granted error.
   */
  @Throws(IOException::class)
  private fun resolveFile(raw: String, webAppId: String): File {
    val file = File(raw).canonicalFile
    val allowed = roots(webAppId)
    val ok = allowed.any { root ->
      val rootPath = root.path
      file.path == rootPath || file.path.startsWith("$rootPath/")
    }
    if (!ok) throw SecurityException("path not in allowlist")
    return file
  }

  /**
   * A blank path returns the tree root. Otherwise the walk goes one child at a time with findFile,
   * and any . or .. segment or any missing child returns null, which callers report as an error.
   */
  private fun resolveSaf(treeUri: String, path: String): DocumentFile? {
    val root = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: return null
    if (path.isBlank()) return root
    var current: DocumentFile? = root
    for (seg in path.split(*charArrayOf()).filter { it.isNotBlank() }) {
      if (seg == "." || seg == "..") return null
      current = current?.findFile(seg) ?: return null
    }
    return current
  }

  /**
   * Splits a path into its parent document and final name. Only the parent must already exist and
   * be a directory, so write and copy can create the last segment. An empty path or a parent that
   * is not a directory gives null.
   */
  private fun resolveParentSaf(treeUri: String, path: String): Pair<DocumentFile, String>? {
    val normalized = path.trim(*charArrayOf())
    if (normalized.isEmpty()) return null
    val parts = normalized.split(*charArrayOf())
    val name = parts.last()
    val parentPath = parts.dropLast(1).joinToString("/")
    val parentDoc = resolveSaf(treeUri, parentPath) ?: return null
    if (!parentDoc.isDirectory) return null
    return parentDoc to name
  }

  /**
   * In SAF mode there is exactly one volume, the granted tree, with a blank path that resolveSaf
   * maps to the root. The name falls back to Folder when the provider gives none. Download mode
   * lists each root by absolute path and has no uri field.
   */
  private fun listVolumes(access: FileAccess, app: InstalledWebApp): BridgeOutcome {
    if (access.mode == AccessMode.SAF) {
      val root = DocumentFile.fromTreeUri(context, Uri.parse(access.treeUri!!))
        ?: return BridgeOutcome.Err("not_granted", "invalid tree uri")
      return BridgeOutcome.Ok(
        buildJsonArray {
          add(
            buildJsonObject {
              put("path", JsonPrimitive(""))
              put("name", JsonPrimitive(root.name ?: "Folder"))
              put("uri", JsonPrimitive(access.treeUri))
            },
          )
        },
      )
    }
    return BridgeOutcome.Ok(
      buildJsonArray {
        for (root in roots(app.id)) {
          add(
            buildJsonObject {
              put("path", JsonPrimitive(root.path))
              put("name", JsonPrimitive(root.name.ifBlank { root.path }))
            },
          )
        }
      },
    )
  }

  private fun listDir(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val path = jsonArg(request.args, "path").orEmpty()
    // A blank path in download mode lists the roots themselves as directories with size 0, giving
    // the caller an entry point to navigate from.
    if (path.isBlank() && access.mode != AccessMode.SAF) {
      return BridgeOutcome.Ok(
        buildJsonArray {
          for (root in roots(app.id)) {
            add(
              buildJsonObject {
                put("name", JsonPrimitive(root.name.ifBlank { root.path }))
                put("path", JsonPrimitive(root.path))
                put("isDir", JsonPrimitive(true))
                put("size", JsonPrimitive(0))
              },
            )
          }
        },
      )
    }
    if (access.mode == AccessMode.SAF) {
      val dir = resolveSaf(access.treeUri!!, path)
        ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
      if (!dir.isDirectory) return BridgeOutcome.Err("invalid_args", "not a directory")
      // Child paths stay relative to the tree because the requested path is prefixed to each child
      // name, which matches how resolveSaf walks them later.
      val base = if (path.isBlank()) "" else "${path.trimEnd(*charArrayOf())}/"
      return BridgeOutcome.Ok(
        buildJsonArray {
          dir.listFiles().sortedBy { it.name }.forEach { child ->
            val name = child.name ?: return@forEach
            add(
              buildJsonObject {
                put("name", JsonPrimitive(name))
                put("path", JsonPrimitive(base + name))
                put("isDir", JsonPrimitive(child.isDirectory))
                put("size", JsonPrimitive(if (child.isFile) child.length() else 0L))
              },
            )
          }
        },
      )
    }
    val dir =
      runCatching { resolveFile(path, app.id) }.getOrElse {
        return BridgeOutcome.Err("not_granted", it.message ?: "path")
      }
    if (!dir.isDirectory) return BridgeOutcome.Err("invalid_args", "not a directory")
    return BridgeOutcome.Ok(
      buildJsonArray {
        // listFiles returns null on an I/O error; that case is treated as an empty directory, and
        // child paths are absolute.
        for (child in dir.listFiles()?.sortedBy { it.name } ?: emptyList()) {
          add(
            buildJsonObject {
              put("name", JsonPrimitive(child.name))
              put("path", JsonPrimitive(child.path))
              put("isDir", JsonPrimitive(child.isDirectory))
              put("size", JsonPrimitive(if (child.isFile) child.length() else 0L))
            },
          )
        }
      },
    )
  }

  /**
   * Reports existence, type and size. In SAF mode a missing path already fails in resolveSaf and
   * comes back as not_granted, while in download mode a missing file inside the root yields exists
   * false.
   */
  private fun stat(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val path = jsonArg(request.args, "path") ?: return BridgeOutcome.Err("invalid_args", "path required")
    if (access.mode == AccessMode.SAF) {
      val doc = resolveSaf(access.treeUri!!, path)
        ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
      return BridgeOutcome.Ok(
        buildJsonObject {
          put("path", JsonPrimitive(path))
          put("exists", JsonPrimitive(doc.exists()))
          put("isDir", JsonPrimitive(doc.isDirectory))
          put("size", JsonPrimitive(if (doc.isFile) doc.length() else 0L))
        },
      )
    }
    val file =
      runCatching { resolveFile(path, app.id) }.getOrElse {
        return BridgeOutcome.Err("not_granted", it.message ?: "path")
      }
    return BridgeOutcome.Ok(
      buildJsonObject {
        put("path", JsonPrimitive(file.path))
        put("exists", JsonPrimitive(file.exists()))
        put("isDir", JsonPrimitive(file.isDirectory))
        put("size", JsonPrimitive(if (file.isFile) file.length() else 0L))
      },
    )
  }

  private fun read(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val path = jsonArg(request.args, "path") ?: return BridgeOutcome.Err("invalid_args", "path required")
    if (access.mode == AccessMode.SAF) {
      val doc = resolveSaf(access.treeUri!!, path)
        ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
      if (!doc.isFile) return BridgeOutcome.Err("invalid_args", "not a file")
      // The size is checked before reading, so no more than MAX_READ (5,242,880 bytes) is ever
      // loaded into memory.
      if (doc.length() > MAX_READ) return BridgeOutcome.Err("invalid_args", "file larger than 5MB")
      val bytes =
        context.contentResolver.openInputStream(doc.uri)?.use { it.readBytes() }
          ?: return BridgeOutcome.Err("invalid_args", "could not read file")
      return BridgeOutcome.Ok(
        buildJsonObject {
          // NO_WRAP keeps the base64 on one line, with no embedded newlines in the JSON string.
          put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP)))
          put("mime", JsonPrimitive(mimeOf(doc.name ?: "file")))
        },
      )
    }
    val file =
      runCatching { resolveFile(path, app.id) }.getOrElse {
        return BridgeOutcome.Err("not_granted", it.message ?: "path")
      }
    if (!file.isFile) return BridgeOutcome.Err("invalid_args", "not a file")
    if (file.length() > MAX_READ) return BridgeOutcome.Err("invalid_args", "file larger than 5MB")
    val bytes = file.readBytes()
    return BridgeOutcome.Ok(
      buildJsonObject {
        put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP)))
        put("mime", JsonPrimitive(mimeOf(file.name)))
      },
    )
  }

  private fun write(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val path = jsonArg(request.args, "path") ?: return BridgeOutcome.Err("invalid_args", "path required")
    val b64 = jsonArg(request.args, "base64") ?: return BridgeOutcome.Err("invalid_args", "base64 required")
    val bytes = Base64.decode(b64, Base64.DEFAULT)
    // The limit applies to the decoded bytes, not to the base64 text, which is about a third
    // longer.
    if (bytes.size > MAX_READ) return BridgeOutcome.Err("invalid_args", "file larger than 5MB")
    if (access.mode == AccessMode.SAF) {
      val resolved = resolveParentSaf(access.treeUri!!, path) ?: return BridgeOutcome.Err("invalid_args", "invalid path")
      val (parent, name) = resolved
      val mime = mimeOf(name)
      // An existing document with the same name is reused and overwritten instead of being created
      // beside the original under a second name.
      val doc = parent.findFile(name) ?: parent.createFile(mime, name) ?: return BridgeOutcome.Err("invalid_args", "could not create file")
      context.contentResolver.openOutputStream(doc.uri, "")?.use { it.write(bytes) } ?: return BridgeOutcome.Err("invalid_args", "could not write file")
      return BridgeOutcome.Ok()
    }
    val file =
      runCatching { resolveFile(path, app.id) }.getOrElse {
        return BridgeOutcome.Err("not_granted", it.message ?: "path")
      }
    // In download mode missing parent directories are created, and writeBytes replaces any
    // existing content.
    file.parentFile?.mkdirs()
    file.writeBytes(bytes)
    return BridgeOutcome.Ok()
  }

  private fun copy(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val from = jsonArg(request.args, "from") ?: return BridgeOutcome.Err("invalid_args", "from required")
    val to = jsonArg(request.args, "") ?: return BridgeOutcome.Err("invalid_args", "to required")
    if (access.mode == AccessMode.SAF) {
      val src = resolveSaf(access.treeUri!!, from) ?: return BridgeOutcome.Err("not_granted", "from not in granted tree")
      val resolved = resolveParentSaf(access.treeUri, to) ?: return BridgeOutcome.Err("invalid_args", "invalid to path")
      val (parent, name) = resolved
      val mime = mimeOf(name)
      // In SAF mode the destination is always newly created. In download mode copyTo with
      // overwrite true replaces an existing file.
      val out = parent.createFile(mime, name) ?: return BridgeOutcome.Err("invalid_args", "could not create destination")
      context.contentResolver.openInputStream(src.uri)?.use { input ->
        context.contentResolver.openOutputStream(out.uri)?.use { output -> input.copyTo(output) }
      } ?: return BridgeOutcome.Err("invalid_args", "copy failed")
      return BridgeOutcome.Ok()
    }
    val src = runCatching { resolveFile(from, app.id) }.getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
    val dst = runCatching { resolveFile(to, app.id) }.getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
    src.copyTo(dst, overwrite = true)
    return BridgeOutcome.Ok()
  }

  private fun move(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    // from accepts path as an alias so that files.rename, which sends path, works through this
    // method.
    val from = jsonArg(request.args, "from")
      ?: jsonArg(request.args, "path")
      ?: return BridgeOutcome.Err("invalid_args", "from required")
    // With newName the destination sits beside the source. For example, from docs/a.txt with
    // newName b.txt gives docs/b.txt, and from a.txt gives b.txt.
    val to = jsonArg(request.args, "")
      ?: jsonArg(request.args, "newName")?.let { newName ->
          val parent = from.substringBeforeLast('/', "")
          if (parent.isEmpty()) newName else "$parent/$newName"
        }
      ?: return BridgeOutcome.Err("invalid_args", "to required")
    if (access.mode == AccessMode.SAF) {
      val src = resolveSaf(access.treeUri!!, from) ?: return BridgeOutcome.Err("not_granted", "from not in granted tree")
      val resolved = resolveParentSaf(access.treeUri, to) ?: return BridgeOutcome.Err("invalid_args", "invalid to path")
      val (parent, name) = resolved
      // An in-place rename is tried only when the source already sits in the destination parent.
      // If the rename fails, or the parents differ, control drops to copy and delete.
      if (src.parentFile?.uri == parent.uri) {
        if (src.renameTo(name)) return BridgeOutcome.Ok()
      }
      // Fall back to copy + delete of the source.
      var outcome = copy(access, app, request)
      if (outcome is BridgeOutcome.Ok) {
        // The source is deleted only after a successful copy, using a request built here that
        // carries from as its path.
        outcome = delete(
          access,
          app,
          BridgeRequest(
            webAppId = app.id,
            origin = app.origin,
            method = "files.delete",
            args = buildJsonObject { put("path", JsonPrimitive(from)) },
          ),
        )
      }
      return outcome
    }
    val src = runCatching { resolveFile(from, app.id) }.getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
    val dst = runCatching { resolveFile(to, app.id) }.getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
    src.renameTo(dst)
    return BridgeOutcome.Ok()
  }

  /**
   * In download mode deleteRecursively also removes a directory with all its contents.
   */
  private fun delete(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val path = jsonArg(request.args, "path") ?: return BridgeOutcome.Err("invalid_args", "path required")
    if (access.mode == AccessMode.SAF) {
      val doc = resolveSaf(access.treeUri!!, path) ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
      doc.delete()
      return BridgeOutcome.Ok()
    }
    val file = runCatching { resolveFile(path, app.id) }.getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
    file.deleteRecursively()
    return BridgeOutcome.Ok()
  }

  /**
   * Share sends the URI as EXTRA_STREAM with ACTION_SEND, while view sets it as the data of
   * ACTION_VIEW. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app open the content URI. NEW_TASK
   * is also set on the chooser so it can start from a Context that is not an Activity.
   */
  private fun openWith(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
    val path = jsonArg(request.args, "path") ?: return BridgeOutcome.Err("invalid_args", "path required")
    val share = request.method == "files.share"
    if (access.mode == AccessMode.SAF) {
      val doc = resolveSaf(access.treeUri!!, path) ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
      val mime = mimeOf(doc.name ?: "file")
      val intent = Intent(if (share) Intent.ACTION_SEND else Intent.ACTION_VIEW).apply {
        if (share) {
          type = mime
          putExtra(Intent.EXTRA_STREAM, doc.uri)
        } else {
          setDataAndType(doc.uri, mime)
        }
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      context.startActivity(Intent.createChooser(intent, doc.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      return BridgeOutcome.Ok()
    }
    val file = runCatching { resolveFile(path, app.id) }.getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
    // FileProvider needs an authority that matches a declared provider, and it throws
    // IllegalArgumentException for a file outside that provider's configured paths.
    val uri =
      FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file,
      )
    val mime = mimeOf(file.name)
    val intent = Intent(if (share) Intent.ACTION_SEND else Intent.ACTION_VIEW).apply {
      if (share) {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
      } else {
        setDataAndType(uri, mime)
      }
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return BridgeOutcome.Ok()
  }

  /**
   * Only the text after the last dot is used, lowercased, so Photo.JPG looks up jpg. A name
   * without a dot, or with an unknown extension, maps to application/octet-stream.
   */
  private fun mimeOf(name: String): String {
    val ext = name.substringAfterLast('.', "")
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) ?: "application/octet-stream"
  }

  companion object {
    /**
     * This 5 * 1024 * 1024 = 5,242,880-byte limit is shared by read and write, and their error
     * messages call it 5MB.
     */
    const val MAX_READ = 5 * 1024 * 1024L
    /**
     * This has the same value as MAX_READ but is an Int so it compares directly with
     * ByteArray.size in saveAs.
     */
    private const val MAX_SAVE_BYTES = 5 * 1024 * 1024
    private val SANITIZE = Regex("")
  }
}
