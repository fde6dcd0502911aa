/*
 * Validates a manifest JSON string and builds a DeftManifest from it. It throws
 * IllegalArgumentException with a message at the first rule that fails. parse checks the version
 * and the required strings, then passes each optional section to its own helper. After each helper
 * returns, parse rejects the section if it is non-empty or non-null under the canvas profile. The
 * helpers share validators: validNetworkOrigin checks network, embeds and handles.links.
 * reservedPath guards the entry page, the background module, the page paths and the shortcut
 * routes.
 */
package app.deft.registry

import app.deft.bridge.PasskeyPolicy
import app.deft.catalog.Capability
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

// Parser and validator of a Deft app manifest (manifest.json).
object DeftManifestParser {

    // Named triggers a background module may subscribe to.
    val BACKGROUND_TRIGGERS = setOf(
        "alarms", "sms", "calls",
        "notify.action", "boot", "network", "charging",
        "push", "geofence", "sync", "notification", "screening",
    )

    // periodic-interval trigger: "periodic:<minutes>".
    private val periodic = Regex("^periodic:([0-9]{1,5})$")

    // Path of the background module from the root of the app, e.g. ./bg.js.
    private val modulePath = Regex("")
    private val pagePath = Regex("")

    // Allowed widget sizes.
    val WIDGET_SIZES = setOf(
        "",
        "",
        "",
        "",
        "",
    )

    private val handleMime = Regex("")
    /**
     * Matches "web+" followed by 1 to 32 lowercase letters, for example "web+chat";
     * validHandleScheme also accepts the literal mailto.
     */
    private val handleScheme = Regex("^web\\+[a-z]{1,32}$")

    private val depUrl = Regex("")
    private val sri = Regex("")

    /**
     * The only deft version value that parse accepts.
     */
    private const val STABLE = 1
    private val alias = Regex("")

    /**
     * parse only calls parseToJsonElement, so any manifest key the parser never looks up is left
     * unread rather than rejected.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val slug = Regex("")
    private val origin = Regex("^https://[a-z0-9.-]+(?::[0-9]{1,5})?$")

    /** Checks an https origin (optionally with a port) for use in the manifest. */
    fun validNetworkOrigin(value: String): Boolean {
        if (!origin.matches(value)) return false
        val host = value.removePrefix("https://").substringBefore(':')
        if (!host.contains('.') || host.split('.').any { it.isEmpty() }) return false
        // localhost and deft.internal hosts, including their subdomains, are never allowed.
        if (host == "localhost" || host.endsWith(".localhost")) return false
        if (host == "deft.internal" || host.endsWith(".deft.internal")) return false
        return !Regex("").matches(host)
    }

    const val MAX_EMBEDS = 16
    const val MAX_HANDLES = 16
    /**
     * 10080 is 7 × 24 × 60, the number of minutes in one week.
     */
    const val MAX_PERIODIC_MINUTES = 10080
    const val MIN_PERIODIC_MINUTES = 15

    // Accepts a leading `*.` wildcard, but not one that spans a public suffix.
    fun validEmbedOrigin(value: String): Boolean {
        val rest = value.removePrefix("https://")
        if (rest == value) return false
        val wildcard = rest.startsWith("*.")
        val base = if (wildcard) "https://" + rest.removePrefix("*.") else value
        if (base.contains('*')) return false
        if (!validNetworkOrigin(base)) return false
        // Only wildcard origins go through the suffix check. The port is stripped first, and the
        // wildcard is accepted only when EmbedSuffixes.publicSuffix returns false for that host.
        return !wildcard || !EmbedSuffixes.publicSuffix(base.removePrefix("https://").substringBefore(':'))
    }

    /** Parses `embeds`, an array of at most 16 https origins, without duplicates. */
    fun parseEmbeds(element: JsonElement?): List<String> {
        // A missing key and an explicit JSON null both mean no embeds.
        if (element == null || element is JsonNull) return emptyList()
        val arr = element as? JsonArray ?: throw IllegalArgumentException("embeds must be an array of https origins")
        // The size cap is checked before distinct, so 17 entries fail even if some of them are
        // duplicates.
        if (arr.size > MAX_EMBEDS) throw IllegalArgumentException("at most $MAX_EMBEDS embeds")
        return arr.map {
            // isString rejects numbers and booleans, so 5 or true cannot pass as an origin.
            val o = (it as? JsonPrimitive)?.takeIf { s -> s.isString }?.content
                ?: throw IllegalArgumentException("embeds must be an array of https origins")
            if (!validEmbedOrigin(o)) throw IllegalArgumentException("invalid embed origin '$o'")
            o
        }.distinct()
    }

    /** Validates manifest.json; any violation throws IllegalArgumentException. */
    fun parse(raw: String): DeftManifest {
        // Malformed JSON makes parseToJsonElement throw a SerializationException, which is itself
        // an IllegalArgumentException. Valid JSON that is not an object fails the cast instead.
        val obj = json.parseToJsonElement(raw) as? JsonObject
            ?: throw IllegalArgumentException("manifest.json must be an object")
        // The legacy field is rejected outright instead of being ignored.
        if ("requiredCapabilities" in obj) throw IllegalArgumentException(
            "requiredCapabilities is rejected. Use capabilities: [{id, reason}] with ids from the bridge catalog."
        )
        // jsonPrimitive.content accepts both 1 and "1". Non-numeric text turns into null through
        // toIntOrNull and is reported as missing, while an object or array value makes
        // jsonPrimitive throw.
        val g = (obj["deft"] ?: obj[""])?.jsonPrimitive?.content?.toIntOrNull()
            ?: throw IllegalArgumentException("manifest.json is missing deft (must be $STABLE)")
        // Only a version equal to STABLE passes; a number like 2 parses fine but is rejected here.
        if (g != STABLE) throw IllegalArgumentException("unsupported deft version $g")

        // Local helper for required string fields. An absent key throws with the key named, and an
        // array or object value makes jsonPrimitive throw.
        fun str(k: String): String = obj[k]?.jsonPrimitive?.content
            ?: throw IllegalArgumentException("manifest.json is missing $k")

        val id = str("")
        if (!slug.matches(id)) throw IllegalArgumentException("id must be 2-40 chars [a-z0-9-]")
        val name = str("name")
        // The name is stored untrimmed. The 30 limit counts UTF-16 chars, so some emoji use up two
        // of them.
        if (name.isBlank() || name.length > 30) throw IllegalArgumentException("name must be 1-30 chars")
        // Optional, and its format is not checked.
        val version = obj["version"]?.jsonPrimitive?.content ?: "0.0.0"

        val profile = obj["profile"]?.jsonPrimitive?.content ?: "myapp"
        // Anything other than the two profiles fails, including an empty string.
        if (profile != "myapp" && profile != "canvas") throw IllegalArgumentException("profile must be myapp or canvas")

        val entry = obj["start_url"]?.jsonPrimitive?.content ?: "./index.html"
        // The entry page, like every other page, stays on the app's origin and off reserved paths.
        if (Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(entry) || reservedPath("/" + entry.removePrefix(".").trimStart('/')))
            throw IllegalArgumentException("start_url must be a same-origin path like ./index.html")

        // Every capability needs a known catalog id and a 10-140 char reason.
        val capabilities = ArrayList<Pair<Capability, String>>()
        (obj["capabilities"])?.jsonArray?.forEach { el ->
            val item = el as? JsonObject
                ?: throw IllegalArgumentException("capability must be {id, reason}")
            val rawId = item[""]?.jsonPrimitive?.content ?: ""
            val reason = item["reason"]?.jsonPrimitive?.content ?: ""
            val cap = Capability.fromId(rawId) ?: throw IllegalArgumentException("unknown capability '$rawId'")
            // The range is inclusive, so a 10-char reason passes and a 9-char one fails. Duplicate
            // capability ids are all kept.
            val len = reason.length
            if (len !in 10..140) throw IllegalArgumentException("capability reason for $rawId must be 10-140 chars")
            capabilities += cap to reason
        }
        // Unlike embeds, network entries are not de-duplicated and have no count limit.
        val network = (obj["network"])?.jsonArray?.map { it.jsonPrimitive.content }
            ?: emptyList<String>()
        network.forEach { if (!validNetworkOrigin(it)) throw IllegalArgumentException("invalid network origin '$it'") }
        // Each canvas check runs after its section is parsed, so a malformed section reports its
        // own error before the canvas error does.
        if (profile == "canvas" && (capabilities.isNotEmpty() || network.isNotEmpty()))
            throw IllegalArgumentException("canvas forbids capabilities and network")

        val embeds = parseEmbeds(obj["embeds"])
        if (profile == "canvas" && embeds.isNotEmpty())
            throw IllegalArgumentException("canvas forbids embeds")

        val deps = parseDependencies(obj["dependencies"])
        if (profile == "canvas" && deps.isNotEmpty()) throw IllegalArgumentException("canvas forbids dependencies")

        // Shortcuts are the only optional section here with no canvas restriction.
        val shortcuts = parseShortcuts(obj["shortcuts"])

        val background = parseBackground(obj["background"])
        if (profile == "canvas" && background != null) throw IllegalArgumentException("canvas forbids background")

        // parseHandles returns null for a handles object that lists nothing, so such an object
        // passes the canvas check.
        val handles = parseHandles(obj["handles"])
        if (profile == "canvas" && handles != null) throw IllegalArgumentException("canvas forbids handles")

        val wallpaper = parseWallpaper(obj["wallpaper"])
        if (profile == "canvas" && wallpaper != null) throw IllegalArgumentException("canvas forbids wallpaper")

        val keyboard = parseKeyboard(obj["keyboard"])
        if (profile == "canvas" && keyboard != null) throw IllegalArgumentException("canvas forbids keyboard")

        val widget = parseWidget(obj["widget"])
        if (profile == "canvas" && widget != null) throw IllegalArgumentException("canvas forbids widget")

        // Tools and passkeys are parsed by other objects; an absent passkeys section becomes an
        // empty list.
        val tools = DeftToolsParser.parse(obj["tools"])
        if (profile == "canvas" && tools.isNotEmpty()) throw IllegalArgumentException("canvas forbids tools")

        val passkeys = PasskeyPolicy.parseManifest(obj["passkeys"]) ?: emptyList()
        if (profile == "canvas" && passkeys.isNotEmpty())
            throw IllegalArgumentException("canvas forbids passkeys")

        // The arguments are positional and must stay in the order of DeftManifest's constructor
        // parameters. license and source are optional and are read without validation.
        return DeftManifest(
            g, id, name, version, profile, entry,
            capabilities, network, embeds, deps,
            shortcuts, background, handles,
            wallpaper,
            keyboard,
            widget,
            tools,
            passkeys,
            obj["license"]?.jsonPrimitive?.content,
            obj["source"]?.jsonPrimitive?.content,
        )
    }

    /** Paths reserved by the host that app files may not claim. */
    internal fun reservedPath(absolute: String): Boolean {
        // Lowercasing first means "/_DEFT/x" is reserved just like "/_deft/x". Callers pass a path
        // that already begins with '/'.
        val a = absolute.lowercase()
        return a.startsWith("/_deft/") || a.startsWith("")
    }

    fun validBackgroundModule(path: String): Boolean {
        // A module path is valid exactly when it can be normalized.
        return normalizeModulePath(path) != null
    }

    /** Turns `./dir/bg.js` into `/dir/bg.js`; null if the path is not an allowed module path. */
    fun normalizeModulePath(path: String): String? {
        // The length cap of 256 is applied before any other processing.
        if (path.length > 256 || !modulePath.matches(path)) return null
        // Rejects parent steps and empty segments before splitting, so "./a/../b.js" and
        // "./a//b.js" never reach normalization.
        if (path.contains("..") || path.contains("//")) return null
        // "./dir/./bg.js" loses its leading dot, splits into dir, ., bg.js, and the filter keeps
        // only dir and bg.js.
        val parts = path.removePrefix(".").split('/').filter { it.isNotEmpty() && it != "." }
        val normalized = "/" + parts.joinToString("/")
        // The pattern is checked again on the normalized form "/dir/bg.js", together with the
        // reserved-path check.
        if (reservedPath(normalized) || !modulePath.matches(normalized)) return null
        return normalized
    }

    fun validBackgroundTrigger(value: String): Boolean {
        if (value in BACKGROUND_TRIGGERS) return true
        val m = periodic.matchEntire(value) ?: return false
        // At most 5 digits always fit in an Int. Leading zeros are allowed, so "periodic:0015"
        // counts as 15 minutes.
        val minutes = m.groupValues[1].toIntOrNull() ?: return false
        // Between 15 minutes and one week.
        return minutes in 15..10080
    }

    /** `background`: a module path and the triggers that start it. */
    fun parseBackground(element: JsonElement?): DeftBackground? {
        if (element == null || element is JsonNull) return null
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("background must be {module, triggers}")
        // The module must be a JSON string; a number or an object is rejected with the path
        // message.
        val module = (obj["module"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("background.module must be a path like ./bg.js")
        if (!validBackgroundModule(module)) {
            throw IllegalArgumentException("background.module must be a same-origin .js path like ./bg.js")
        }
        val triggers = (obj["triggers"] as? JsonArray)
            ?: throw IllegalArgumentException("background.triggers must be an array")
        // Each trigger must be a known name or a periodic entry from 15 to 10080 minutes. For
        // example, "periodic:60" passes and "periodic:5" or "periodic:99999" fail.
        val list = triggers.map {
            val t = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                ?: throw IllegalArgumentException("background.triggers must be an array of names")
            if (!validBackgroundTrigger(t)) {
                throw IllegalArgumentException("unknown background trigger '$t' (periodic needs at least 15 minutes)")
            }
            t
        }.distinct()
        // Only one periodic interval per app.
        if (list.count { it.startsWith("periodic:") } > 1) {
            // Counted after distinct, so "periodic:60" with "periodic:120" fails, and so does
            // "periodic:60" with "periodic:060".
            throw IllegalArgumentException("background.triggers may hold one periodic entry")
        }
        // Only the leading dot is removed, so the stored module is the path as written, for
        // example "./dir/./bg.js" becomes "/dir/./bg.js", not the normalized form.
        return DeftBackground(module = module.removePrefix("."), triggers = list)
    }

    /** Same-origin .html page path, used for wallpaper, keyboard and widget pages. */
    fun validWallpaperPage(path: String): Boolean {
        // Shared by the wallpaper, keyboard and widget helpers. Pages are capped at 256 chars and
        // cannot contain parent steps or empty segments.
        if (path.length > 256 || !pagePath.matches(path)) return false
        if (path.contains("..") || path.contains("//")) return false
        // "./_deft/x.html" is checked as "/_deft/x.html" and rejected.
        return !reservedPath(path.removePrefix("."))
    }

    fun parseWallpaper(element: JsonElement?): DeftWallpaper? {
        if (element == null || element is JsonNull) return null
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("wallpaper must be {page}")
        val page = (obj["page"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("wallpaper.page must be a path like ./wallpaper.html")
        if (!validWallpaperPage(page)) {
            throw IllegalArgumentException("wallpaper.page must be a same-origin .html path like ./wallpaper.html")
        }
        // "./wallpaper.html" is stored as "/wallpaper.html".
        return DeftWallpaper(page = page.removePrefix("."))
    }

    /** HTML page of the keyboard in the app root. */
    fun parseKeyboard(element: JsonElement?): DeftKeyboard? {
        // Same flow as parseWallpaper: null or JSON null means absent, and any other non-object
        // throws.
        if (element == null || element is JsonNull) return null
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("keyboard must be {page}")
        val page = (obj["page"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("keyboard.page must be a path like ./keyboard/index.html")
        if (!validWallpaperPage(page)) {
            throw IllegalArgumentException("keyboard.page must be a same-origin .html path like ./keyboard/index.html")
        }
        // "./keyboard/index.html" is stored as "/keyboard/index.html".
        return DeftKeyboard(page = page.removePrefix("."))
    }

    /** HTML page of the Deft widget in the app root, with its supported sizes. */
    fun parseWidget(element: JsonElement?): DeftWidget? {
        if (element == null || element is JsonNull) return null
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("widget must be {page, sizes}")
        val page = (obj["page"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("widget.page must be a path like ./widget.html")
        if (!validWallpaperPage(page)) {
            throw IllegalArgumentException("widget.page must be a same-origin .html path like ./widget.html")
        }
        val sizes = (obj["sizes"] as? JsonArray)
            ?: throw IllegalArgumentException("widget.sizes must be an array")
        // Every size must be a string found in WIDGET_SIZES. The error message lists the allowed
        // sizes.
        val parsed = sizes.map { el ->
            val s = (el as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException("widget.sizes must be an array of strings")
            if (s !in WIDGET_SIZES) {
                throw IllegalArgumentException("unknown widget size '$s' (one of ${WIDGET_SIZES.joinToString()})")
            }
            s
        }.distinct()
        // Checked after the loop, so an empty sizes array reaches this line and throws here.
        if (parsed.isEmpty()) throw IllegalArgumentException("widget.sizes must not be empty")
        return DeftWidget(page = page.removePrefix("."), sizes = parsed)
    }

    fun validHandleMime(value: String): Boolean = handleMime.matches(value)

    /**
     * mailto is accepted by exact match, and web+ schemes are accepted by the handleScheme
     * pattern.
     */
    fun validHandleScheme(value: String): Boolean =
        value == "mailto" || handleScheme.matches(value)

    fun parseHandles(element: JsonElement?): DeftHandles? {
        if (element == null || element is JsonNull) return null
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("handles must be {mimeTypes?, schemes?, links?}")
        // The three lists are each optional and are parsed independently. links reuses the network
        // origin rule, so a link must be a bare https origin.
        val handles = DeftHandles(
            mimeTypes = parseHandleList(obj, "mimeTypes", ::validHandleMime, "type/subtype or type/*, lowercase, not */*"),
            schemes = parseHandleList(obj, "schemes", ::validHandleScheme, "web+name or mailto"),
            links = parseHandleList(obj, "links", ::validNetworkOrigin, "an https origin"),
        )
        // When DeftHandles.isEmpty is true, the whole section is treated as absent and null is
        // returned.
        return handles.takeIf { !it.isEmpty }
    }

    private fun parseHandleList(
        obj: JsonObject,
        key: String,
        valid: (String) -> Boolean,
        expected: String,
    ): List<String> {
        // A missing key or JSON null gives an empty list, while any other non-array value throws
        // with the key named.
        val arr = (obj[key]?.takeIf { it !is JsonNull })?.let {
            it as? JsonArray ?: throw IllegalArgumentException("handles.$key must be an array")
        } ?: return emptyList()
        // The cap of 16 applies before distinct, the same way the embeds cap does.
        if (arr.size > MAX_HANDLES) throw IllegalArgumentException("at most $MAX_HANDLES handles.$key")
        return arr.map {
            val value = (it as? JsonPrimitive)?.takeIf { s -> s.isString }?.content
                ?: throw IllegalArgumentException("handles.$key must be an array of strings")
            if (!valid(value)) throw IllegalArgumentException("invalid handles.$key entry '$value' ($expected)")
            value
        }.distinct()
    }

    /** `shortcuts`: up to 8 `{id, name, url}` entries with same-origin routes. */
    fun parseShortcuts(element: JsonElement?): List<DeftShortcut> {
        // Only a missing key means no shortcuts. An explicit JSON null is not an array and throws
        // on the next line.
        if (element == null) return emptyList()
        val arr = element as? JsonArray ?: throw IllegalArgumentException("shortcuts must be an array")
        if (arr.size > 8) throw IllegalArgumentException("at most 8 shortcuts")
        return arr.map { el ->
            val o = el as? JsonObject ?: throw IllegalArgumentException("each shortcut must be {id, name, url}")
            val sid = o[""]?.jsonPrimitive?.content ?: ""
            val sname = o["name"]?.jsonPrimitive?.content ?: ""
            val surl = o["url"]?.jsonPrimitive?.content ?: ""
            if (!Regex("").matches(sid)) {
                throw IllegalArgumentException("shortcut id must be 1-32 chars [a-z0-9-]")
            }
            // The length is measured before trimming. A name of " a " passes and is stored as "a",
            // but 31 chars including padding fails.
            if (sname.isBlank() || sname.length > 30) {
                throw IllegalArgumentException("shortcut name must be 1-30 chars")
            }
            if (!validShortcutUrl(surl)) {
                throw IllegalArgumentException("shortcut url must be a same-origin path like ./#new")
            }
            DeftShortcut(id = sid, name = sname.trim(), url = surl)
        }
    }

    /** Same-origin shortcut route starting with `./` or `/`. */
    fun validShortcutUrl(url: String): Boolean {
        // Routes are capped at 512 chars.
        if (url.length > 512) return false
        if (!url.startsWith("./") && !url.startsWith("/")) return false
        // "//host" would be protocol-relative, so it is rejected along with parent steps and
        // backslashes. "./#new" passes.
        if (url.startsWith("//") || url.contains("..") || url.contains('\\')) return false
        if (url.any { it.isWhitespace() }) return false
        // "./#new" is checked as "/#new", and "/_deft/x" is rejected.
        return !reservedPath(url.removePrefix("."))
    }

    /** `dependencies`: https file URL -> SRI hash (a string, null or an object with `integrity`), sorted by URL. */
    fun parseDependencies(element: JsonElement?): List<DeftDependency> {
        // An absent key gives no dependencies. Any value that is not an object, including JSON
        // null, throws.
        if (element == null) return emptyList()
        val obj = element as? JsonObject
            ?: throw IllegalArgumentException("dependencies must be an object of https URL -> SRI hash")
        // Sorting by URL makes the resulting list order independent of the key order in the file.
        return obj.entries.sortedBy { it.key }.map { (url, v) ->
            if (url.length > 2048 || !depUrl.matches(url) || url.contains("..") || url.indexOf("//", 8) >= 0) {
                throw IllegalArgumentException("dependency '$url' must be an https file URL without query or fragment")
            }
            val extension = url.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            if (Regex("").matches(extension) &&
                extension !in setOf("", "", "", "")
            ) {
                throw IllegalArgumentException("dependency $url must be a JavaScript module (.js, .mjs), .json or .wasm")
            }
            val deftPolicy = v as? JsonObject
            // An object value takes its integrity field, where a missing or null integrity gives
            // null. A bare null gives null, and any other value must be a primitive, or
            // jsonPrimitive throws.
            val hash = when {
                deftPolicy != null -> (deftPolicy["integrity"])?.let { it as? JsonPrimitive }?.contentOrNullCompat()
                v is JsonNull -> null
                else -> v.jsonPrimitive.content
            }
            // A null hash skips the format check. Only a present hash must match the SRI pattern.
            if (hash != null && !sri.matches(hash)) {
                throw IllegalArgumentException("dependency $url hash must be sha256-, sha384- or sha512-<base64>")
            }
            val aliasName = deftPolicy?.get("")?.jsonPrimitive?.content
            // Only object values can carry an alias. The alias is limited to 214 chars and must
            // also match the alias pattern.
            if (aliasName != null &&
                (aliasName.length > 214 || !alias.matches(aliasName))
            ) {
                throw IllegalArgumentException("dependency alias '$aliasName' must be a bare package name")
            }
            DeftDependency(url, hash, aliasName)
        }
    }

    /** `content`, or null for JsonNull. */
    private fun JsonPrimitive.contentOrNullCompat(): String? =
        if (this is JsonNull) null else content
}
