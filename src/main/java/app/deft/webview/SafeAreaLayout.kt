/*
 * Turns a raw JSON probe result into two layout flags and readable warnings. warningTexts calls
 * flags, which calls parseObject. Any parse failure, an "error" key, or a missing or non-boolean
 * flag makes flags return null, so no warnings are produced.
 */
package app.deft.webview

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SafeAreaLayout {
    private val json = Json { ignoreUnknownKeys = true }

    data class Flags(
        val viewportFitCover: Boolean,
        val safeArea: Boolean,
    )

    fun flags(probeRaw: String): Flags? {
        val obj = parseObject(probeRaw) ?: return null
        /**
         * The mere presence of an "error" key rejects the whole probe, whatever its value, even
         * JSON null.
         */
        if (obj["error"] != null) return null
        val fit = obj["viewportFitCover"]?.jsonPrimitive?.booleanOrNull ?: return null
        val safe = obj["safeArea"]?.jsonPrimitive?.booleanOrNull ?: return null
        return Flags(viewportFitCover = fit, safeArea = safe)
    }

    fun warningTexts(probeRaw: String): List<String> {
        // A probe that cannot be read yields an empty list, not both warnings.
        val f = flags(probeRaw) ?: return emptyList()
        return buildList {
            if (!f.viewportFitCover) add("missing viewport-fit=cover (notch/cutout)")
            if (!f.safeArea) add("missing env(safe-area-inset-*) (notch/home indicator)")
        }
    }

    private fun parseObject(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        val el: JsonElement = runCatching { json.parseToJsonElement(raw) }.getOrNull() ?: return null
        if (el is JsonObject) return el
        // The raw value may be a JSON string that wraps the JSON object.
        val inner = el.jsonPrimitive.contentOrNull ?: return null
        // Only one level of string wrapping is undone; if the inner text is not a JSON object, the
        // thrown exception is caught and null is returned.
        return runCatching { json.parseToJsonElement(inner).jsonObject }.getOrNull()
    }
}
