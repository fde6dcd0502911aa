package app.deft.workspace

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The signed Deft package: a zip holding a `deft-package.json` envelope (the manifest, its
 * Ed25519 signature and the public key) next to the app files whose hashes the manifest lists.
 *
 * `fl-package.json` is still accepted as a legacy envelope name.
 */
object DeftPackage {
    const val PACKAGE_FILE = "deft-package.json"
    // Legacy envelope name, still accepted when reading packages.
    const val LEGACY_PACKAGE_FILE = "fl-package.json"

    /** Accepted inside a package zip: the current name or the legacy one. */
    private fun isPackageFile(name: String) = name == PACKAGE_FILE || name == LEGACY_PACKAGE_FILE

    /** A package that passed verification. */
    data class Verified(
        val id: String,
        val files: Map<String, ByteArray>,
        val publicKey: String,
        val version: String = "0.0.0",
        val caps: DeftPaths.Caps = DeftPaths.normalCaps(),
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Verifies package bytes, fail-closed: size bound, zip-safe bounded reads, JCS signature,
     * and every manifest hash. [largeCaps] maps an app id to its "storage.large" caps (or null)
     * and widens the per-file/package limits to those caps; without it the normal caps apply.
     * Throws if anything is off.
     */
    fun verify(bytes: ByteArray, largeCaps: (String) -> DeftPaths.Caps? = { null }): Verified {
        // The large caps depend on the app id, and the id lives inside the package —
        // peek it first (bounded, unverified) so verification itself stays inside those
        // bounds. Anything forged is rejected below; the caps are only a pre-verification bound.
        val large = peekLargeCaps(bytes, largeCaps)
        val caps = large?.second ?: DeftPaths.normalCaps()
        // This bounds the compressed input. The loop below bounds the total decompressed bytes
        // against the same limit.
        if (bytes.size > caps.packageBytes) throw IllegalArgumentException("package larger than ${caps.packageBytes} bytes")
        val entries = LinkedHashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            var total = 0L
            while (true) {
                val e = zip.nextEntry ?: break
                if (e.isDirectory) continue
                val name = e.name.replace('\\', '/')
                // Backslashes are normalised first, so "..\\x" is caught. Any name containing
                // "..", even "a..b", is rejected.
                if (name.startsWith("/") || name.contains("..")) throw IllegalArgumentException("zip-slip: $name")
                // Without this check, a second entry with the same name could replace the bytes
                // that get hashed.
                if (entries.containsKey(name)) throw IllegalArgumentException("duplicate zip entry: $name")
                // Bounded by the remaining budget before any byte is buffered (no OOM on a
                // hostile package).
                val data = AppArchive.readBounded(zip, caps.packageBytes - total)
                    ?: throw IllegalArgumentException("package larger than ${caps.packageBytes} bytes")
                total += data.size
                entries[name] = data
            }
        }
        // The current envelope name is preferred when both names are present. Both names are
        // exempt from the extra-file check.
        val packageBytes = entries[PACKAGE_FILE] ?: entries[LEGACY_PACKAGE_FILE]
            ?: throw IllegalArgumentException("missing $PACKAGE_FILE")
        val doc = json.parseToJsonElement(packageBytes.decodeToString()).jsonObject
        val manifest = doc["manifest"]?.jsonObject ?: throw IllegalArgumentException("missing manifest")
        val publicKey = doc["publicKey"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing publicKey")
        val signature = doc["signature"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing signature")

        // The signature covers the JCS-canonical form of the parsed manifest object, not the
        // envelope's raw bytes, so key order and whitespace in the JSON do not affect it.
        if (!verifySig(DeftJcs.of(manifest), signature, publicKey)) throw IllegalArgumentException("bad signature")

        val declared = manifest["files"]?.jsonArray ?: throw IllegalArgumentException("missing files")
        val expectedPaths = LinkedHashSet<String>()
        val files = LinkedHashMap<String, ByteArray>()
        for (f in declared) {
            val obj = f.jsonObject
            val path = obj["path"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("file missing path")
            val hash = obj["sha256"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("file missing sha256")
            if (!expectedPaths.add(path)) throw IllegalArgumentException("duplicate manifest path: $path")
            val data = entries[path] ?: throw IllegalArgumentException("missing $path")
            // sha256 yields lowercase two-digit hex (0x0a becomes "0a"), so a manifest hash
            // written in uppercase does not match.
            if (sha256(data) != hash) throw IllegalArgumentException("hash mismatch $path")
            files[path] = data
        }
        // Every zip entry must be an envelope or a declared path. Undeclared content never reaches
        // the result.
        for (name in entries.keys) if (!isPackageFile(name) && name !in expectedPaths) throw IllegalArgumentException("extra file $name")

        // The readable capability list must match what the manifest signs — no smuggled grant.
        fun strings(o: JsonObject?) = o?.get("capabilities")?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
        // A null outer list skips the check. When the list is present, it must equal the signed
        // list as a set, so order and duplicates are ignored.
        val outer = doc["capabilities"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet()
        if (outer != null && strings(manifest) != outer) throw IllegalArgumentException("permission mismatch")

        // Path and quota checks are part of verification: a signed package that breaks them
        // is rejected before it can be stored.
        requireRulesAndQuotas(files, caps.binaryBytes)
        val appManifest = files["manifest.json"]?.let {
            runCatching { json.parseToJsonElement(it.decodeToString()).jsonObject }.getOrNull()
        }
        // Id precedence: a string id in manifest.json, then the signed manifest id, then "app". If
        // manifest.json does not parse or its id is not a primitive, the next source is used.
        val id: String = appManifest?.get("id")?.let {
            runCatching { it.jsonPrimitive.content }.getOrNull()
        } ?: (manifest["id"]?.jsonPrimitive?.content ?: "app")
        // The caps peeked above are only valid under the identity that was verified.
        if (large != null && id != large.first) throw IllegalArgumentException("manifest.json id does not match the signed id")
        val version: String = appManifest?.get("version")?.let {
            runCatching { it.jsonPrimitive.content }.getOrNull()
        } ?: "0.0.0"
        return Verified(id, files, publicKey, version, caps)
    }

    /**
     * Reads the (unverified) package id to fetch its "storage.large" caps.
     * Only used to bound verification; [verify] checks everything afterwards.
     */
    private fun peekLargeCaps(
        bytes: ByteArray,
        largeCaps: (String) -> DeftPaths.Caps?,
    ): Pair<String, DeftPaths.Caps>? {
        var pkg: ByteArray? = null
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                if (e.isDirectory) continue
                // The first entry with either envelope name wins here. In verify, the current name
                // is preferred over the legacy one.
                if (isPackageFile(e.name.replace('\\', '/'))) {
                    // This read is bounded by the normal caps. A null result (the envelope is over
                    // that bound) leaves pkg null, so normal caps apply.
                    pkg = AppArchive.readBounded(zip, DeftPaths.normalCaps().packageBytes)
                    break
                }
            }
        }
        val packageBytes = pkg ?: return null
        val manifest = runCatching {
            json.parseToJsonElement(packageBytes.decodeToString()).jsonObject["manifest"]?.jsonObject
        }.getOrNull() ?: return null
        val large = manifest["capabilities"]?.jsonArray?.any {
            runCatching { it.jsonPrimitive.content }.getOrNull() == "storage.large"
        } == true
        if (!large) return null
        val id = manifest["id"]?.let {
            runCatching { it.jsonPrimitive.content }.getOrNull()
        } ?: return null
        return largeCaps(id)?.let { id to it }
    }

    /**
     * Path and quota checks over the verified content (called by [verify]): every path must be
     * canonical, each file within its size limit (binary files bounded by [binaryCap]), and the
     * file count within the active limit. A violation rejects the whole package.
     */
    private fun requireRulesAndQuotas(files: Map<String, ByteArray>, binaryCap: Long) {
        var count = 0
        for ((path, content) in files) {
            // Package-store paths skip the canonical-path and size checks and do not count toward
            // maxFiles.
            if (DepStore.isPackagePath(path)) continue
            val rel = DeftPaths.parse(path)
            if (rel.normalized != path) throw IllegalArgumentException("non-canonical path: $path")
            DeftPaths.requireContentSize(rel, content.size, binaryCap)
            count++
        }
        // Exactly maxFiles is allowed. The limit comes from DeftPaths.active, not from the caps.
        if (count > DeftPaths.active.maxFiles) {
            throw IllegalArgumentException("package has $count files; the limit is ${DeftPaths.active.maxFiles}")
        }
    }

    /**
     * Dotted-numeric core of a version with build and pre-release suffixes dropped: any
     * non-numeric segment counts as 0, and the result is padded to at least three parts.
     */
    private fun compareVersionsCore(v: String): List<Int> {
        // Example: "1.2-rc.1+b7" gives core "1.2", which becomes [1, 2, 0]. "1.x.3" becomes [1, 0,
        // 3].
        val core = v.substringBefore('+').substringBefore('-')
        return core.split('.').map { it.toIntOrNull() ?: 0 }.let { parts -> parts + List((3 - parts.size).coerceAtLeast(0)) { 0 } }
    }

    /**
     * Orders two versions: compare the dotted-numeric core first (any non-numeric segment → 0),
     * and when those are equal a version with a pre-release ("-rc.1", "-alpha") sorts below
     * the same version without one ("2.0.0-rc.1" < "2.0.0").
     */
    fun compareVersions(a: String, b: String): Int {
        val av = compareVersionsCore(a)
        val bv = compareVersionsCore(b)
        for (i in 0 until maxOf(av.size, bv.size)) {
            val x = av.getOrElse(i) { 0 }
            val y = bv.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        // Any '-' before '+' marks a pre-release, so "1.0.0+b-5" is not one. Two pre-releases with
        // the same core compare as 0, e.g. "2.0.0-rc.2" vs "2.0.0-rc.1".
        val aPre = a.substringBefore('+').contains('-')
        val bPre = b.substringBefore('+').contains('-')
        return when {
            aPre == bPre -> 0
            aPre -> -1 // pre-release version sorts below the final one at the same core
            else -> 1
        }
    }

    /** Fails when [incoming] orders below [previous] — the downgrade block. */
    fun requireNotDowngrade(previous: String?, incoming: String) {
        // A null previous means a first install. Equal versions pass, so reinstalling the same
        // version is allowed.
        if (previous != null && compareVersions(incoming, previous) < 0) {
            throw IllegalArgumentException("downgrade rejected: installed $previous, package $incoming")
        }
    }

    /** True if the zip carries a [DeftPackage] (contains the package file). */
    fun looksSigned(bytes: ByteArray): Boolean = looksSigned(bytes.inputStream())

    /** Entry-name scan straight off a stream; any read failure counts as not signed. */
    fun looksSigned(input: InputStream): Boolean = runCatching {
        // Any read error counts as unsigned. use closes the zip stream, which also closes the
        // caller's stream.
        ZipInputStream(input).use { zip -> generateSequence { zip.nextEntry }.any { isPackageFile(it.name.replace('\\', '/')) } }
    }.getOrDefault(false)

    /** Rejects an update signed by a different key than the installed one. */
    fun requireSameKey(previous: String?, next: String) {
        // Keys are compared as exact base64 strings.
        if (previous != null && previous != next) throw IllegalArgumentException("wrong key on update")
    }

    /** Verifies [bytes] and, only if nothing is off, extracts to [dest]. */
    fun install(dest: File, bytes: ByteArray): Verified = verify(bytes).also { extract(it, dest) }

    /** Writes a verified package to an empty [dest], deleting it again on a zip-slip or symlink. */
    fun extract(verified: Verified, dest: File) {
        // Only an empty or absent dest is accepted, so the deleteRecursively calls below remove
        // nothing that existed before.
        if (dest.exists() && dest.list()?.isNotEmpty() == true) throw IllegalArgumentException("destination is not empty")
        dest.mkdirs()
        for ((path, data) in verified.files) {
            // Package-store paths ride the package for signing but are never extracted.
            if (DepStore.isPackagePath(path)) continue
            val rel = DeftPaths.parse(path)
            val out = File(dest, rel.normalized)
            // The canonical-path prefix check catches paths that resolve outside dest.
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) {
                dest.deleteRecursively()
                throw IllegalArgumentException("zip-slip: $path")
            }
            out.parentFile?.mkdirs()
            out.writeBytes(data)
            // Defense in depth on top of zip-slip: after the write, `out` must be a regular file,
            // never a symlink planted at its path — reject the package and leave nothing behind.
            if (Files.isSymbolicLink(out.toPath())) {
                dest.deleteRecursively()
                throw IllegalArgumentException("symlinks are not allowed: $path")
            }
        }
    }

    private fun verifySig(payload: String, signatureB64: String, publicB64: String): Boolean = runCatching {
        // The key is a base64 X.509 SubjectPublicKeyInfo. Any decode, key or signature error
        // yields false, which verify reports as "bad signature".
        val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicB64)))
        Signature.getInstance("Ed25519").apply {
            initVerify(publicKey)
            update(payload.toByteArray(Charsets.UTF_8))
        }.verify(Base64.getDecoder().decode(signatureB64))
    }.getOrDefault(false)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
