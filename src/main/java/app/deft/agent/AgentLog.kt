package app.deft.agent

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The journal of one agent session: one JSON object a line in `events.jsonl` under [dir]
 * (filesDir/deft/agent/sessions/<sessionId>), which also holds the session's `tool-out/` dumps.
 */
class AgentLog private constructor(val sessionId: String, val dir: File) {
    private val lock = Any()
    private val suppressions = LinkedHashSet<String>()

    /** Appends one event; a failed write is dropped, the journal never fails a turn. */
    fun event(type: String, data: JsonObject = JsonObject(emptyMap())) {
        val line = JsonObject(mapOf("t" to JsonPrimitive(System.currentTimeMillis()), "type" to JsonPrimitive(type)) + data)
        synchronized(lock) { runCatching { dir.mkdirs(); File(dir, "events.jsonl").appendText("$line\n") } }
    }

    fun error(err: AgentError) = event("error", buildJsonObject {
        put("code", err.code)
        put("message", err.message.take(500))
        err.contextBytes?.let { put("contextBytes", it) }
    })

    fun addLint(errors: Int, warnings: Int) = event("lint", buildJsonObject { put("errors", errors); put("warnings", warnings) })

    fun noteVerify(green: Boolean) = event("verify", buildJsonObject { put("green", green) })

    /** Journals the `path:line` suppressions not seen before in this session. */
    fun addSuppressions(keys: List<String>) {
        val fresh = synchronized(lock) { keys.filter { suppressions.add(it) } }
        if (fresh.isNotEmpty()) event("suppressions", buildJsonObject { put("keys", buildJsonArray { fresh.forEach { add(JsonPrimitive(it)) } }) })
    }

    companion object {
        /** A new session for [workspaceId]; its id is the workspace and the start time. */
        fun create(context: Context, workspaceId: String): AgentLog {
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(Date())
            val id = AgentContext.safeId("$workspaceId-$stamp")
            val dir = File(context.filesDir, "deft/agent/sessions/$id")
            return AgentLog(id, dir).also { it.event("session_start", buildJsonObject { put("workspace", workspaceId) }) }
        }

        /** A short note for a tool's journal line: the first line of an error result. */
        fun toolNote(name: String, result: String): String? =
            if (result.startsWith("error:")) result.lineSequence().first().take(200) else null
    }
}
