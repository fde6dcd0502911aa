package app.deft.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// This file shows part 4 of 10 of the class AgentTools. This part builds the short preview text
// for a tool call from the tool's name and its JSON arguments.
// Used here, declared in other parts:
//   private val webEnabled: Boolean
//   companion object
class AgentTools(
    private val workspaceId: String,
    private val json: Json,
) {

    fun preview(name: String, argsJson: String): String {
        // Malformed JSON or a top-level value that is not an object leaves obj null, so a parse
        // failure never throws out of the preview.
        val obj = runCatching { json.parseToJsonElement(argsJson) }.getOrNull() as? JsonObject
        // Unknown tool names show the name and raw arguments, capped at 400 characters.
        return when (name) {
            "web.fetch" ->
                // Shown on the request card: say plainly whether the read is already
                // allowed or consent is still needed to turn it on.
                if (AgentWeb.needsConsent(name, webEnabled))
                    "Turn on \"Let the agent read the web\", then GET ${arg(obj, "url")}"
                else arg(obj, "url")
            "net.test" -> "${arg(obj, "app").ifBlank { workspaceId }} ${arg(obj, "url")}"
            "question" -> arg(obj, "prompt").ifBlank { arg(obj, "header") }
            "apps.create", "sessions.open" -> {
                val prompt = arg(obj, "prompt").trim()
                // A prompt of only whitespace counts as empty, so just the slug is shown.
                if (prompt.isEmpty()) arg(obj, "slug") else "${arg(obj, "slug")}\nthen starts with:\n$prompt"
            }
            "apps.preview" -> {
                // Counts the steps and how many of them ask the user something.
                val steps = obj?.get("steps") as? JsonArray
                // Steps that are not objects are never counted as asks.
                val asks = steps?.count { (it as? JsonObject)?.containsKey("ask") == true } ?: 0
                // If steps is missing or not an array and nothing asks, the list is empty and the
                // preview falls back to "steps"; three steps with one ask give "3 steps, 1 ask".
                listOfNotNull(
                    steps?.let { "${it.size} steps" },
                    if (asks > 0) "$asks ask" else null,
                ).joinToString(", ").ifEmpty { "steps" }
            }
            "apps.verify" -> arg(obj, "slug")
            "apps.debug" -> arg(obj, "slug")
            "apps.debug.clear" -> arg(obj, "slug")
            "grants.set" -> "${arg(obj, "webAppId")} ${arg(obj, "capability")}=${arg(obj, "level")}"
            "config.write" -> "${arg(obj, "path")}\n${arg(obj, "content").take(800)}"
            "config.reset" -> "reset ${arg(obj, "path").ifBlank { "all config" }}"
            "files.write", "files.edit", "files.delete" -> arg(obj, "path")
            "files.read" -> {
                val line = arg(obj, "line")
                val offset = arg(obj, "offset")
                // When both line and offset are given, line wins; path "a.kt" with line "12" gives
                // "a.kt:12".
                when {
                    line.isNotBlank() -> "${arg(obj, "path")}:$line"
                    offset.isNotBlank() -> "${arg(obj, "path")} @$offset"
                    else -> arg(obj, "path")
                }
            }
            "canvas.write", "canvas.edit", "canvas.delete" -> arg(obj, "path")
            "canvas.read" -> {
                val line = arg(obj, "line")
                val offset = arg(obj, "offset")
                // Same precedence as files.read: line before offset.
                when {
                    line.isNotBlank() -> "${arg(obj, "path")}:$line"
                    offset.isNotBlank() -> "${arg(obj, "path")} @$offset"
                    else -> arg(obj, "path")
                }
            }
            "sessions.propose" -> arg(obj, "slug") + " " + arg(obj, "prompt").take(80)
            "sessions.read" -> arg(obj, "slug")
            "theme.set" -> "theme " + arg(obj, "name")
            "skill.read" -> arg(obj, "name")
            "webapps.uninstall" -> arg(obj, "webAppId")
            else -> "$name $argsJson".take(400)
        }
    }
}
