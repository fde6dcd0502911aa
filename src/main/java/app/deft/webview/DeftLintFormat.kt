package app.deft.webview

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Reduces typed lint diagnostics to plain, agent-friendly lines so the same structured error is
 * rendered the same way everywhere.
 *
 * The wire shape is a JSON array: `[{id, severity, path, line, col, message}, ...]`.
 */
object DeftLintFormat {

    /** One diagnostic-rule result as it arrives over the wire. */
    @Serializable
    data class Diag(
        val id: String = "",
        val severity: String = "",
        val path: String = "",
        val line: Int = 0,
        val col: Int = 0,
        val message: String = "",
    )

    /**
     * Unknown fields in a wire object are ignored instead of failing decode; missing fields fall
     * back to the empty or zero defaults on Diag.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Parse the JSON diagnostics array. Returns `[]` for blank input, `null` or `[]`. */
    fun parse(raw: String): List<Diag> {
        val text = raw.trim()
        // Only these literal forms short-circuit; any other malformed text throws from
        // decodeFromString.
        if (text.isEmpty() || text == "null" || text == "[]") return emptyList()
        return json.decodeFromString(ListSerializer(Diag.serializer()), text)
    }

    /**
     * Render up to [cap] diagnostics as plain `path:line:col id severity message` lines, with a
     * trailing `N more` line when truncated. Empty input → empty string.
     */
    fun lines(diags: List<Diag>, cap: Int = 12): String {
        if (diags.isEmpty()) return ""
        val shown = diags.take(cap)
        val body = shown.joinToString("\n") { d ->
            "${d.path}:${d.line}:${d.col} ${d.id} ${d.severity} ${d.message}"
        }
        // For example, 20 diagnostics with cap 12 give 12 lines and then "8 more". A negative cap
        // makes take throw.
        val more = diags.size - shown.size
        return if (more > 0) "$body\n$more more (run apps.verify for all)" else body
    }
}
