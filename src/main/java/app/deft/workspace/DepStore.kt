package app.deft.workspace

import android.content.Context

import app.deft.registry.DeftDependency
import app.deft.registry.DeftManifestParser

import java.io.File
import java.net.HttpURLConnection
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// A content-addressed store for HTTPS dependencies declared under
// "dependencies" in a workspace manifest.
object DepStore {

    // Total byte budget of the store.
    const val MAX_STORE_BYTES = 512L * 1024 * 1024

    // Largest single dependency file.
    const val MAX_FILE_BYTES = 16L * 1024 * 1024

    // Hash used when a dependency declares none.
    const val PIN_ALGORITHM = "sha384"

    private val SRI = Regex("""^(sha256|sha384|sha512)-([A-Za-z0-9+/]+={0,2})$""")
    private val STORE_NAME = Regex("""^sha(256|384|512)-[0-9a-f]+$""")

    // SRI hash to store file name: the algorithm and the full digest in hex.
    fun storeName(integrity: String): String {
        val m = SRI.matchEntire(integrity)
            ?: throw IllegalArgumentException("not an SRI hash: $integrity")
        val raw = Base64.getDecoder().decode(m.groupValues[2])
        val want = when (m.groupValues[1]) {
            "sha256" -> 32
            "sha384" -> 48
            else -> 64
        }
        // The length check rejects a digest that is valid Base64 but has the wrong size for its
        // algorithm.
        require(raw.size == want) { "${m.groupValues[1]} digest must be $want bytes" }
        // Hex instead of Base64 keeps '/' and '+' out of file names, since a '/' would create a
        // subdirectory. A sha256 digest of 32 bytes becomes 64 hex characters.
        return "${m.groupValues[1]}-" + raw.joinToString("") { "%02x".format(it) }
    }

    // Store-relative path for an SRI hash.
    fun packagePath(integrity: String): String = "deps/${storeName(integrity)}"

    // Shape of a store path. The integrity match is separate.
    fun isPackagePath(path: String): Boolean =
        path.startsWith("deps/") && STORE_NAME.matches(path.removePrefix("deps/"))

    fun root(context: Context): File =
        File(context.filesDir, "deft/deps").canonicalFile

    /**
     * storeName throws on a malformed hash. has turns that into false.
     */
    fun fileIn(storeRoot: File, integrity: String): File = File(storeRoot, storeName(integrity))

    fun has(storeRoot: File, integrity: String): Boolean =
        runCatching { fileIn(storeRoot, integrity).isFile }.getOrDefault(false)

    // Dependencies that are unhashed or have no stored file.
    fun missing(context: Context, deps: List<DeftDependency>): List<DeftDependency> {
        val store = root(context)
        // A dependency counts as present only when it declares a hash and that file exists, so
        // unhashed dependencies are always listed as missing.
        return deps.filterNot { it.integrity != null && has(store, it.integrity) }
    }

    // Declared dependencies in a manifest file; empty on any error.
    fun dependenciesIn(manifest: File): List<DeftDependency> {
        if (!manifest.isFile) return emptyList()
        return runCatching {
            val obj = json.parseToJsonElement(manifest.readText()).jsonObject
            DeftManifestParser.parseDependencies(obj["dependencies"])
        }.getOrDefault(emptyList())
    }

    // The servable path for a dependency URL.
    fun servedPath(dep: DeftDependency): String = "/_deft/deps/${dep.host}/${dep.path}"

    data class Fetched(val url: String, val integrity: String)

    // Download one dependency: verify its declared hash when present,
    // always streamed under the byte cap. Redirects are not followed.
    fun download(context: Context, dep: DeftDependency): Fetched {
        // A stored declared hash avoids a redundant download.
        if (dep.integrity != null && has(root(context), dep.integrity)) {
            return Fetched(dep.url, dep.integrity)
        }
        val bytes = httpGet(dep.url)
        /**
         * An unhashed dependency is pinned to the sha384 of whatever this download returned, so
         * the later check in store always passes for it.
         */
        val integrity = dep.integrity ?: sri(PIN_ALGORITHM, bytes)
        store(context, integrity, bytes)
        return Fetched(dep.url, integrity)
    }

    // Verify bytes against their SRI, then store atomically inside the
    // size budget. An existing file is left as is.
    fun store(context: Context, integrity: String, bytes: ByteArray) {
        require(bytes.size <= MAX_FILE_BYTES) { "dependency larger than $MAX_FILE_BYTES bytes" }
        val algo = SRI.matchEntire(integrity)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("not an SRI hash: $integrity")
        // The bytes are rehashed with the algorithm named in the integrity string, so a sha512 pin
        // is checked with SHA-512.
        require(sri(algo, bytes) == integrity) { "bytes do not match the declared hash $integrity" }
        synchronized(lock) {
            val root = root(context)
            root.mkdirs()
            val dest = fileIn(root, integrity)
            // Returning here also leaves the lock. Storing the same hash twice writes nothing and
            // does not count against the budget.
            if (dest.isFile) return
            if (storeBytes(root) + bytes.size > MAX_STORE_BYTES) {
                throw IllegalArgumentException("dependency store is full ($MAX_STORE_BYTES bytes)")
            }
            // The leading dot keeps the temporary file out of storeBytes, and sweep deletes any
            // leftover because the name cannot match STORE_NAME.
            val tmp = File(root, ".tmp-${dest.name}")
            tmp.writeBytes(bytes)
            // Same-directory rename makes install atomic.
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                error("could not move dependency into the store")
            }
        }
    }

    // SRI value for bytes.
    fun sri(algo: String, bytes: ByteArray): String {
        val name = when (algo) {
            "sha256" -> "SHA-256"
            "sha384" -> "SHA-384"
            "sha512" -> "SHA-512"
            else -> throw IllegalArgumentException("unsupported hash $algo")
        }
        val digest = java.security.MessageDigest.getInstance(name).digest(bytes)
        return "$algo-" + Base64.getEncoder().encodeToString(digest)
    }

    // Hashes declared by apps under the local, bundled, overlay and rollback roots.
    fun referenced(context: Context): Set<String> {
        val manifests = mutableListOf<File>()
        fun appsUnder(root: File) {
            root.listFiles()?.forEach { dir ->
                if (dir.isDirectory) File(dir, "manifest.json").let(manifests::add)
            }
        }
        appsUnder(StorageMigration.localRoot(context))
        appsUnder(StorageMigration.bundledRoot(context))
        appsUnder(File(context.filesDir, "deft/overlay"))
        appsUnder(File(context.filesDir, "deft/rollback"))
        return manifests.flatMap { dependenciesIn(it) }
            .mapNotNull { it.integrity }
            .toSet()
    }

    // Remove unreferenced files and anything not named like a store file.
    // Returns how many were removed.
    fun sweep(context: Context): Int = synchronized(lock) {
        // Files are named by hex store name, not the SRI string, so the keep set is converted
        // first. A referenced hash that does not parse is dropped, and no file is kept for it.
        val keep = referenced(context).mapNotNull { runCatching { storeName(it) }.getOrNull() }.toSet()
        var removed = 0
        root(context).listFiles()?.forEach { child ->
            if (child.name !in keep || !STORE_NAME.matches(child.name)) {
                child.deleteRecursively()
                removed++
            }
        }
        removed
    }

    // Write resolved hashes back into the manifest. Existing hashes
    // are kept.
    fun pin(manifest: File, fetched: List<Fetched>) {
        val obj = json.parseToJsonElement(manifest.readText()).jsonObject
        val deps = obj["dependencies"]?.jsonObject ?: return
        val byUrl = fetched.associateBy { it.url }
        val updated = deps.mapValues { (url, value) ->
            val pin = byUrl[url] ?: return@mapValues value
            when (value) {
                is kotlinx.serialization.json.JsonNull -> JsonPrimitive(pin.integrity)
                is kotlinx.serialization.json.JsonObject -> {
                    val declared = value["integrity"]
                    // An explicit JSON null is treated the same as a missing hash and gets pinned.
                    if (declared == null || declared is kotlinx.serialization.json.JsonNull) {
                        JsonObject(value.filterKeys { it != "integrity" }
                            .plus("integrity" to JsonPrimitive(pin.integrity)))
                    } else {
                        // Already pinned.
                        value
                    }
                }
                else -> value
            }
        }
        val next = JsonObject(obj.plus("dependencies" to JsonObject(updated)))
        // The manifest is rewritten pretty-printed with a trailing newline. Any formatting the
        // file had before is lost.
        manifest.writeText(json.encodeToString(JsonObject.serializer(), next) + "\n")
    }

    // The import map a live page is served with: each hashed and stored
    // dependency maps its origin (plus any alias) to the app-scoped path.
    // Null when the page has nothing to map.
    fun importMap(storeRoot: File, deps: List<DeftDependency>): String? {
        val ready = deps.filter { it.integrity != null && has(storeRoot, it.integrity) }
        if (ready.isEmpty()) return null
        val imports = linkedMapOf<String, String>()
        // Sorting by URL keeps the output stable. Every dependency on one host writes the same
        // prefix entry, so repeats overwrite it with an equal value.
        for (dep in ready.sortedBy { it.url }) {
            // The origin prefix maps to the served origin directory.
            imports["https://${dep.host}/"] = "/_deft/deps/${dep.host}/"
            dep.alias?.let { imports[it] = servedPath(dep) }
        }
        return Json.encodeToString(
            JsonObject.serializer(),
            JsonObject(mapOf("imports" to JsonObject(imports.mapValues { JsonPrimitive(it.value) })))
        )
    }

    // Resolve a served dependency request to a stored file, or null
    // when the file is not declared-and-hashed for this browser URL.
    // `servedRest` is the path after the origin, e.g. "esm.sh/pkg/preact.js".
    // The URL must be declared in `deps` and pinned; anything not in
    // the declared graph is refused, never fetched from the network here.
    fun lookup(storeRoot: File, deps: List<DeftDependency>, servedRest: String): File? {
        val url = "https://$servedRest"
        val dep = deps.firstOrNull { it.url == url } ?: return null
        val integrity = dep.integrity ?: return null
        val f = fileIn(storeRoot, integrity)
        return if (f.isFile) f else null
    }

    // Current bytes stored. Temporary installs are excluded.
    private fun storeBytes(root: File): Long =
        root.listFiles()?.filter { it.isFile && !it.name.startsWith(".") }
            ?.sumOf { it.length() } ?: 0L

    private val lock = Any()
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    // Single capped GET that never follows redirects.
    private fun httpGet(url: String): ByteArray {
        val conn = java.net.URL(url).openConnection() as HttpURLConnection
        // A 3xx response is turned into an error naming the Location target rather than being
        // followed.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            val code = conn.responseCode
            require(code == 200) {
                if (code in 300..399) {
                    "$url redirects to ${conn.getHeaderField("Location") ?: ""}. " +
                        "Declare the final URL instead."
                } else "$url returned HTTP $code"
            }
            // A null result from the bounded read is reported as the file exceeding
            // MAX_FILE_BYTES.
            return conn.inputStream.use { AppArchive.readBounded(it, MAX_FILE_BYTES) }
                ?: throw IllegalArgumentException("$url is larger than $MAX_FILE_BYTES bytes")
        } finally {
            // This runs for non-200 responses as well, after require throws.
            conn.disconnect()
        }
    }
}
