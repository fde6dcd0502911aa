package app.deft.webview

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns the render probe's JSON into warning texts, one human-readable line
 * per flag.
 */
object RenderProbe {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A warning is added only with positive evidence: horizontal overflow
     * when the width is unknown or at least 320px, and a body background that
     * does not use a variable unless themeChangesBg reports that it moved
     * with the theme. A probe that reported an error yields nothing.
     */
    fun warningTexts(probeRaw: String): List<String> {
        val obj = parse(probeRaw) ?: return emptyList()
        // Any "error" key suppresses all warnings, even one set to JSON null.
        if (obj["error"] != null) return emptyList()
        val out = mutableListOf<String>()

        val w = obj["clientWidth"]?.jsonPrimitive?.intOrNull
        // A missing or non-boolean hOverflow adds nothing. Widths under 320px are suppressed.
        if (obj["hOverflow"]?.jsonPrimitive?.booleanOrNull == true && (w == null || w >= 320)) {
            out.add("horizontal overflow${w?.let { " at ${it}px" } ?: ""} (scrollWidth > clientWidth)")
        }

        val bodyUsesVar = obj["bodyBgUsesVar"]?.jsonPrimitive?.booleanOrNull
        val themeChanges = obj["themeChangesBg"]?.jsonPrimitive?.booleanOrNull
        // bodyBgUsesVar must be explicitly false. A missing themeChangesBg still allows the
        // warning.
        if (bodyUsesVar == false && themeChanges != true) {
            out.add("body background does not follow the theme")
        }

        return out
    }

    private fun parse(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        val el = runCatching { json.parseToJsonElement(raw) }.getOrNull() ?: return null
        if (el is JsonObject) return el
        // A payload delivered as a JSON-quoted string is unwrapped once.
        val inner = el.jsonPrimitive.contentOrNull ?: return null
        // The unwrapped text must be an object; a second level of quoting yields null.
        return runCatching { json.parseToJsonElement(inner).jsonObject }.getOrNull()
    }
}
