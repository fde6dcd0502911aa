package app.deft.agent

import app.deft.bridge.DeftJsBridge
import app.deft.data.InstalledWebApp
import app.deft.registry.DeftTool
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class AgentTools {

    /** Read a handler's source from the app's workspace, up to 128 KB. */
    private fun readHandlerSource(row: InstalledWebApp, tool: DeftTool): String {
        val slug = row.workspaceSlug ?: throw ToolFailure("this app has no files")
        // Leading slashes are stripped so the handler path is resolved relative to the workspace
        // tree.
        val file = getMyApps().tree(slug).resolve(tool.handlerPath.trimStart('/'))
            ?: throw ToolFailure("handler file ${tool.handlerPath} not found")
        // The size is checked before readText so that a large file is never loaded whole; the cap
        // is 131072 bytes.
        if (file.length() > 128 * 1024L) throw ToolFailure("handler file is larger than 128 KB")
        return file.readText()
    }

    /**
     * Map a short settings name, or an action name with or without its
     * "ACTION_" / "android.settings." prefix, to an android.settings action.
     */
    private fun settingsAction(raw: String): String {
        // Table lookup is case-insensitive and accepts a "settings." prefix, so "settings.WiFi"
        // maps to WIFI_SETTINGS.
        val key = raw.trim().lowercase().removePrefix("settings.")
        SETTINGS[key]?.let { return it }
        // Anything else is uppercased, so "ACTION_wifi_settings" becomes
        // "android.settings.WIFI_SETTINGS".
        val full = if (raw.startsWith("android.settings.")) raw
                   else "android.settings." + raw.removePrefix("ACTION_").uppercase()
        require(full.startsWith("android.settings.")) { "unknown settings action" }
        return full
    }

    companion object {
        /** Short names for common settings screens. */
        private val SETTINGS = mapOf(
            "wifi" to "android.settings.WIFI_SETTINGS",
            "bluetooth" to "android.settings.BLUETOOTH_SETTINGS",
            "display" to "android.settings.DISPLAY_SETTINGS",
            "sound" to "android.settings.SOUND_SETTINGS",
            "apps" to "android.settings.APPLICATION_SETTINGS",
            "applications" to "android.settings.APPLICATION_SETTINGS",
            "datetime" to "android.settings.DATE_SETTINGS",
            "airplane" to "android.settings.AIRPLANE_MODE_SETTINGS",
            "nfc" to "android.settings.NFC_SETTINGS",
            "location" to "android.settings.LOCATION_SOURCE_SETTINGS",
            "privacy" to "android.settings.PRIVACY_SETTINGS",
            "accessibility" to "android.settings.ACCESSIBILITY_SETTINGS",
            "storage" to "android.settings.INTERNAL_STORAGE_SETTINGS",
            "keyboard" to "android.settings.INPUT_METHOD_SETTINGS",
            "input_method" to "android.settings.INPUT_METHOD_SETTINGS",
        )

        private fun str(desc: String) = buildJsonObject {
            put("type", JsonPrimitive("string"))
            put("description", JsonPrimitive(desc))
        }

        private fun num(desc: String) = buildJsonObject {
            put("type", JsonPrimitive("number"))
            put("description", JsonPrimitive(desc))
        }

        /** Build a tool spec whose parameters form a JSON-schema object. */
        private fun spec(
            name: String,
            description: String,
            props: Map<String, JsonObject>,
            kind: ToolKind,
            required: List<String> = emptyList(),
        ): ToolSpec {
            val schema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("properties", JsonObject(props))
                // "required" is always emitted, as an empty array when nothing is required.
                put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
            }
            return ToolSpec(name, description, schema, kind)
        }

        /** Bridge methods granted by the given capabilities, plus the always-available ones. */
        internal fun grantedMethods(capabilityIds: List<String>): List<String> =
            DeftJsBridge.methodsJson(capabilityIds).map { it.jsonPrimitive.content } + "haptics.play" + "net.fetch"

        /**
         * A missing key and a JSON null both give "", so callers treat them like a blank value.
         */
        private fun arg(args: JsonObject?, key: String): String =
            args?.get(key)?.jsonPrimitive?.contentOrNull ?: ""

        /**
         * Start line for a read: the parsed line if given, 1 when only a limit is
         * given, otherwise null. A limit combined with an offset is rejected.
         */
        internal fun readStartLine(lineRaw: String, offsetRaw: String, limit: Int?): Result<Int>? = when {
            // A non-blank lineRaw never makes intArg return null. A parse error comes back as a
            // failed Result rather than being thrown.
            lineRaw.isNotBlank() -> runCatching { intArg(lineRaw, "line")!! }
            limit != null && offsetRaw.isBlank() -> Result.success(1)
            else -> {
                // This is reached only when line is blank, so a limit with an offset throws
                // directly. If a line is given, any offset is ignored.
                require(limit == null) { "limit works with line (or alone), not with offset" }
                null
            }
        }

        /** Parse a whole number, also accepting integral doubles such as "3.0"; blank gives null. */
        internal fun intArg(raw: String, name: String): Int? {
            val text = raw.trim()
            if (text.isEmpty()) return null
            text.toIntOrNull()?.let { return it }
            val d = text.toDoubleOrNull()
            // The range check matters because Double.toInt() clamps instead of failing, so "1e10"
            // would silently become Int.MAX_VALUE. As it stands, "3.0" gives 3, while "3.5", "NaN"
            // and "1e10" are all rejected.
            if (d != null && d.isFinite() && d == floor(d) &&
                d >= Int.MIN_VALUE.toDouble() && d <= Int.MAX_VALUE.toDouble()
            ) {
                return d.toInt()
            }
            throw IllegalArgumentException("$name must be a whole number")
        }

        private fun reqOld(args: JsonObject?): String =
            arg(args, "old_string").ifBlank {
                throw IllegalArgumentException("old_string required: to rewrite a whole file use files.write (canvas.write in Home); edit replaces one exact unique snippet")
            }

        private fun req(args: JsonObject?, key: String): String =
            arg(args, key).ifBlank { throw IllegalArgumentException("$key required") }

        fun parseQuestion(argsJson: String): QuestionPrompt {
            val args = runCatching {
                // Malformed or non-object JSON leaves args null, so every field below falls back
                // to its default.
                Json { ignoreUnknownKeys = true }.parseToJsonElement(argsJson) as? JsonObject
            }.getOrNull()
            val options = (args?.get("options") as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList()
            val header = args?.get("header")?.jsonPrimitive?.contentOrNull ?: ""
            val prompt = (args?.get("prompt")?.jsonPrimitive?.contentOrNull ?: "").ifBlank { "Choose one" }
            // With no string options, the prompt offers Yes and No.
            return QuestionPrompt(header, prompt, options.ifEmpty { listOf("Yes", "No") })
        }
    }
}
