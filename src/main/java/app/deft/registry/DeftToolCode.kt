package app.deft.registry

import java.io.File
import java.security.MessageDigest

/**
 * Computes the code identity of a tool: SHA-256 over the dependency lock
 * (non-isolated tools only), the handler entry point and the included files.
 * Isolated tools include only the handler file; other tools also include
 * every file whose path matches [SCRIPT].
 */
object DeftToolCode {
    /** Hashes the dependency lock (non-isolated only), the handler marker and the included files. */
    fun hash(tool: DeftTool, files: Map<String, File>, dependencies: List<DeftDependency> = emptyList()): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each dependency's URL, integrity and alias, sorted by URL.
        if (!tool.isolate) {
            dependencies.sortedBy { it.url }.forEach { d ->
                digest.update("${d.url}|${d.integrity ?: ""}|${d.alias ?: ""}\n".toByteArray(Charsets.UTF_8))
            }
        }
        val handler = tool.handlerPath.trimStart(*charArrayOf())
        // Isolated tools hash only the handler; others hash the handler and every script file.
        val included = if (tool.isolate) files.filterKeys { it == handler }
            else files.filterKeys { it == handler || SCRIPT.matches(it) }
        // Records whether the handler is present at all.
        digest.update("handler:$handler:${files.containsKey(handler)}\n".toByteArray(Charsets.UTF_8))
        included.toSortedMap().forEach { (rel, file) ->
            digest.update("$rel\n".toByteArray(Charsets.UTF_8))
            runCatching { file.inputStream().use { val buf = ByteArray(8192); while (true) { val n = it.read(buf); if (n < 0) break; digest.update(buf, 0, n) } } }
            digest.update(0)
        }
        return digest.digest().take(6).joinToString("") { "".format(it) }
    }

    private val SCRIPT = Regex("", RegexOption.IGNORE_CASE)
}
