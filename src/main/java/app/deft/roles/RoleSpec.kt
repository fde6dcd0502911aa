package app.deft.roles

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Pure protocol logic of the device-role stack. No Android types, so every decision
 * here runs on a plain JVM.
 */
object RoleSpec {

    /** Longest URL accepted by the browser role. */
    const val MAX_URL = 8192

    /** Minimum interval between two lock toggles. */
    const val LOCK_MIN_INTERVAL_MS = 30_000L

    /** Assist recognizers to launch, in preference order. */
    val PREFERRED_RECOGNIZERS = listOf(
        "com.google.android.as",
        "com.google.android.googlequicksearchbox",
        "com.google.android.tts",
        "com.samsung.android.bixby.agent",
    )

    /**
     * The live component set implied by the currently-held groups: a component is
     * wanted while its capability's exclusive group is held.
     */
    fun enabledComponents(heldGroups: Set<String>): Set<RoleComponent> =
        RoleComponent.entries.filter { it.cap.exclusiveGroup in heldGroups }.toSet()

    /**
     * The browser role's URL gate: non-empty, at most [MAX_URL] characters, no control
     * or space characters, `http` or `https`, and a non-empty authority.
     */
    fun validBrowserUrl(url: String?): Boolean {
        // A null URL, an empty one, or one longer than 8192 characters fails before any parsing.
        if (url.isNullOrEmpty() || url.length > MAX_URL) return false
        // Codes up to 0x20 cover every control character and the space, and 0x7F is DEL.
        if (url.any { it.code <= 0x20 || it.code == 0x7F }) return false
        // With no colon the scheme is empty and fails the check below. Lowercasing lets `HTTPS:`
        // pass.
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme != "http" && scheme != "https") return false
        val rest = url.substring(scheme.length + 1)
        return rest.startsWith("//") && rest.length > 2 && rest[2] != '/'
    }

    /** Debounce: a second lock toggle inside the window is refused. */
    fun lockAllowed(lastMs: Long?, nowMs: Long): Boolean =
        lastMs == null || nowMs < lastMs || nowMs - lastMs >= LOCK_MIN_INTERVAL_MS

    /**
     * The `assist.invoked` payload: an object carrying only the `source` tag, where
     * [source] ∈ {`intent`, `assist-gesture`}. A closed vocabulary, so interpolation is safe.
     */
    fun assistPayload(source: String): String {
        // Any other source throws, and that keeps the quoted interpolation well-formed.
        require(source == ASSIST_SOURCE_GESTURE || source == ASSIST_SOURCE_INTENT)
        return """{"source":"$source"}"""
    }

    /** The event the assist role publishes. */
    const val ASSIST_EVENT = "assist.invoked"

    const val ASSIST_SOURCE_INTENT = "intent"
    const val ASSIST_SOURCE_GESTURE = "assist-gesture"

    /**
     * The recognizer to launch, or null when none is available. [candidates] are
     * `"<package>/<component class>"` flat names; entries of [selfPackage] and entries
     * without a `/` are skipped. The first [PREFERRED_RECOGNIZERS] package present wins,
     * otherwise the alphabetically first remaining candidate.
     */
    fun pickRecognizer(candidates: List<String>, selfPackage: String): String? {
        // Sorting makes the fallback alphabetical and picks the first component class within one
        // package.
        val others = candidates
            .filter { it.substringBefore('/') != selfPackage && it.contains('/') }
            .sorted()
        // Preference order outranks alphabetical order.
        return PREFERRED_RECOGNIZERS.firstNotNullOfOrNull { preferred ->
            others.firstOrNull { it.substringBefore('/') == preferred }
        } ?: others.firstOrNull()
    }

    /**
     * The browser role's payload: a url-form share object built by a JSON serializer, so
     * the [url] travels as escaped data. `items` is always empty.
     */
    fun browserPayload(url: String): String = buildJsonObject {
        put("type", JsonPrimitive("url"))
        put("url", JsonPrimitive(url))
        put("items", JsonArray(emptyList()))
    }.toString()
}
