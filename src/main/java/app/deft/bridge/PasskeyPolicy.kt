package app.deft.bridge

import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The passkey rules that need nothing from the platform.
 *
 * Every rule here is a pure function you can test without an emulator, an
 * Android `Context`, or a network: relying-party ids, the manifest's
 * `passkeys` entry, the request, the web app's origin id, and a website's
 * opt-in list.
 *
 * A passkey may be used for a relying party only when:
 *
 * 1. **The request** ([checkRequest]) is a bounded, well-formed JSON object
 *    whose relying party is a lowercase domain.
 *
 * 2. **The manifest** ([parseManifest]) names that relying party.
 *
 * 3. **The web app** is serving from an `.app.deft.internal` origin
 *    ([originIdOf]).
 *
 * 4. **The website** publishes a list at [optInUrl] ([parseOptIn]) that
 *    names this app's origin id.
 */
object PasskeyPolicy {

    /** The suffix only a Deft web app's origin host can end with. */
    private const val APP_SUFFIX = ".app.deft.internal"

    /** The well-known path a passkey-aware RP publishes. */
    const val OPT_IN_PATH = "/.well-known/deft.json"

    /** Largest response the host will read, in bytes. */
    const val MAX_OPT_IN_BYTES = 64 * 1024

    /** Fetch timeout, in milliseconds. */
    const val OPT_IN_TIMEOUT_MS = 10_000

    /** How long a website's list is trusted before it is fetched again. */
    const val OPT_IN_CACHE_MS = 24 * 60 * 60 * 1000L

    /** Largest request JSON accepted, in bytes. */
    const val MAX_REQUEST_BYTES = 16 * 1024

    /** At most this many RP domains in one passkey-list entry. */
    const val MAX_RP_IDS = 4

    /** Longest relying-party domain allowed, in characters. */
    const val MAX_RP_ID_LENGTH = 253

    /** Largest opt-in list we will hold, in entries. */
    const val MAX_OPT_IN_ORIGINS = 64

    /** The message for a request that is not allowed. */
    const val NOT_ALLOWED = "This website has not allowed this app to use passkeys"

    /**
     * Unknown members in a request or opt-in document do not fail parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `a` through `z`, digits, and hyphens; must not start or end with a hyphen.
     */
    private val label = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

    private val ipv4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    /** The shape of an origin id: 16 to 20 lowercase letters and digits. */
    private val originIdShape = Regex("""^[a-z0-9]{16,20}$""")

    /** Labels that cannot name a site a passkey could mean. */
    private val blockedSuffixes = listOf("internal", "local", "localhost", "test")

    enum class Kind { CREATE, GET }

    // ---- the relying party ----------------------------------------------------------------

    /**
     * A lowercase domain: at least two labels, every label RFC 1035-shaped.
     * Anything else — an IP, a single label, uppercase, a bare `localhost`,
     * an internal suffix - is refused.
     */
    fun validRpId(value: String): Boolean {
        if (value.isEmpty() || value.length > MAX_RP_ID_LENGTH) return false
        if (ipv4.matches(value)) return false
        val labels = value.split('.')
        if (labels.size < 2) return false
        if (labels.any { !label.matches(it) }) return false
        // An all-digit top-level label is not a domain.
        if (labels.last().all { it.isDigit() }) return false
        // Only the top-level label is compared: "example.local" is refused, but
        // "local.example.com" is allowed.
        return !blockedSuffixes.contains(labels.last())
    }

    /**
     * Parse the `passkeys` member of one `app.json` platform entry. A missing or
     * null field parses to `null`. At least one domain is required once the
     * field is present.
     */
    fun parseManifest(element: JsonElement?): List<String>? {
        // A field that is present but has the wrong shape throws instead of returning null.
        if (element == null || element is JsonNull) return null
        val obj = element as? JsonObject ?: throw IllegalArgumentException("passkeys must be {rpIds}")
        val rpIds = (obj["rpIds"] as? JsonArray)
            ?: throw IllegalArgumentException("passkeys.rpIds must be an array")
        if (rpIds.isEmpty()) throw IllegalArgumentException("passkeys.rpIds must name at least one website")
        if (rpIds.size > MAX_RP_IDS) throw IllegalArgumentException("at most $MAX_RP_IDS passkeys.rpIds")
        // Duplicates are removed only after the size check, so they count toward MAX_RP_IDS. Four
        // copies of "a.com" pass and give one entry.
        return rpIds.map { rp ->
            val value = (rp as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException("passkeys.rpIds must be an array of strings")
            if (!validRpId(value)) {
                throw IllegalArgumentException("invalid passkeys.rpIds entry '$value' (a lowercase domain like example.com)")
            }
            value
        }.distinct()
    }

    // ---- the request ----------------------------------------------------------------------

    sealed interface Checked {
        data class Ok(val rpId: String) : Checked
        data class Bad(val message: String) : Checked
    }

    /** Parse and bound the request, and pull out the relying-party id it names. */
    fun checkRequest(kind: Kind, requestJson: String): Checked {
        // The bound counts UTF-8 bytes, not characters, and runs before parsing. For example,
        // 6,000 three-byte characters are 18,000 bytes, which is over the 16,384 limit.
        if (requestJson.toByteArray(Charsets.UTF_8).size > MAX_REQUEST_BYTES) {
            return Checked.Bad("requestJson is over 16 KB")
        }
        val root = runCatching { json.parseToJsonElement(requestJson) }.getOrNull() as? JsonObject
            ?: return Checked.Bad("requestJson must be a JSON object")
        // Conditional sign-in is not offered, so any mediation member is refused.
        if (root["mediation"] != null) {
            return Checked.Bad("mediation is not supported (conditional sign-in is not available)")
        }
        if (string(root, "challenge").isNullOrEmpty()) {
            return Checked.Bad("requestJson needs a challenge")
        }
        val rpId = when (kind) {
            Kind.CREATE -> {
                val rp = root["rp"] as? JsonObject ?: return Checked.Bad("requestJson needs rp {id, name}")
                if (root["user"] !is JsonObject) return Checked.Bad("requestJson needs user {id, name, displayName}")
                // The user member is only checked to be an object. Its fields are not read.
                string(rp, "id") ?: return Checked.Bad("requestJson needs rp.id")
            }
            Kind.GET -> string(root, "rpId") ?: return Checked.Bad("requestJson needs rpId")
        }
        if (!validRpId(rpId)) return Checked.Bad("rpId must be a lowercase domain like example.com")
        return Checked.Ok(rpId)
    }

    // ---- the request context --------------------------------------------------------------

    /**
     * The origin id out of an `https://<id>.app.deft.internal` origin, or null.
     */
    fun originIdOf(origin: String): String? {
        // The prefix match is case-sensitive, while the host is lowercased afterwards.
        val hostAndPort = origin.removePrefix("https://").let { if (it == origin) return null else it }
        // Any port stays in the host, so a host ending in ":443" fails the suffix check.
        val host = hostAndPort.substringBefore('/').lowercase(Locale.ROOT)
        if (!host.endsWith(APP_SUFFIX)) return null
        val id = host.removeSuffix(APP_SUFFIX)
        // The shape has no dots, so a deeper subdomain before the suffix is refused.
        return id.takeIf { originIdShape.matches(it) }
    }

    /**
     * The `android:apk-key-hash` origin for a signing certificate's SHA-256 digest,
     * in unpadded URL-safe Base64.
     */
    fun facetOrigin(certSha256: ByteArray): String {
        // A 32-byte digest gives 43 characters.
        val keyHash = Base64.getUrlEncoder().withoutPadding().encodeToString(certSha256)
        return "android:apk-key-hash:$keyHash"
    }

    /** The metadata for passkey audit events: the RP id as a JSON string. */
    fun auditMetadata(rpId: String): String = buildString {
        append("{\"rpId\":")
        // JsonPrimitive quotes and escapes the value, so a quote in rpId cannot break the object.
        append(JsonPrimitive(rpId).toString())
        append('}')
    }

    // ---- the website ----------------------------------------------------------------------

    /** The HTTPS URL a relying party publishes its list at. */
    fun optInUrl(rpId: String): String = "https://$rpId$OPT_IN_PATH"

    /**
     * The opt-in document, or `null` when the body is not one (malformed, or
     * larger than [MAX_OPT_IN_BYTES], or listing more than [MAX_OPT_IN_ORIGINS]).
     *
     * Only the `passkeys.origins` list is read. Any other field is ignored.
     */
    fun parseOptIn(body: String): Set<String>? {
        if (body.toByteArray(Charsets.UTF_8).size > MAX_OPT_IN_BYTES) return null
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return null
        val passkeys = root["passkeys"] as? JsonObject ?: return null
        val origins = passkeys["origins"] as? JsonArray ?: return null
        // The count is checked before invalid entries are filtered out, so a list of more than 64
        // is refused whole.
        if (origins.size > MAX_OPT_IN_ORIGINS) return null
        return origins
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            // Only entries with the exact shape of one of our origin ids.
            .filter { originIdShape.matches(it) }
            .toSet()
    }

    /**
     * Check one fetch result: status, content type, size. A null result is an
     * acceptable response; anything else is a reason to treat the website as "no".
     */
    fun responseProblem(status: Int, contentType: String?, contentLength: Long): String? {
        // Redirects are refused rather than followed. This is checked before the 200 test to give
        // its own message.
        if (status in 300..399) return "the website redirected"
        if (status != 200) return "the website answered $status"
        // "Application/JSON; charset=utf-8" becomes "application/json". A missing content type
        // fails.
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        if (mime != "application/json") return "the website did not send JSON"
        // An unknown length (negative) passes here. parseOptIn bounds the actual body.
        if (contentLength > MAX_OPT_IN_BYTES) return "the website's list is too large"
        return null
    }

    /**
     * The outcome for one relying party. All must hold: the web app's origin id
     * is known, the manifest names the relying party, the website's list was
     * parsed, and it lists that origin id.
     */
    fun allowed(
        rpId: String,
        manifestRpIds: List<String>,
        webAppOriginId: String?,
        optIn: Set<String>?,
    ): Boolean {
        // A failed fetch or parse (null) and an empty list both deny.
        return webAppOriginId != null &&
            manifestRpIds.contains(rpId) &&
            optIn != null &&
            optIn.contains(webAppOriginId)
    }

    private fun string(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
