package app.deft.registry

import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

/**
 * Manifest `tools` array → tool descriptors. Two layers:
 *
 *  1. Declaration-time: structural checks on the manifest array (shape, names,
 *     handler refs, ≤8 tools). Any violation throws.
 *  2. Invocation-time: each parsed `params` schema applied to call arguments.
 *
 * The supported JSON-Schema subset is deliberately tiny: {@code type:"object"}
 * with flat {@code properties} of primitives and flat arrays of primitives,
 * plus {@code required} (unknown names rejected) and {@code description}.
 * No composition keywords, no nesting.
 */
object DeftToolsParser {

    const val MAX_TOOLS_PER_APP = 8
    const val MAX_DESCRIPTION = 300
    const val MAX_PROPERTIES = 12
    const val MAX_ARRAY_ITEMS = 100
    const val MAX_SCHEMA_BYTES = 2048
    const val MAX_STRING = 8192   // default maxLength for string args
    const val MAX_ENUM = 24

    private val NAME = Regex("""^[a-z][a-z0-9_]{0,31}$""")
    private val PROP = Regex("""^[A-Za-z_][A-Za-z0-9_]{0,31}$""")
    private val FN = Regex("""^[A-Za-z_$][A-Za-z0-9_$]{0,63}$""")
    private val PRIMITIVES = setOf("string", "number", "integer", "boolean")
    private val PROP_KEYS = setOf("type", "description", "enum", "items", "minimum", "maximum", "maxLength")

    fun validName(value: String): Boolean = NAME.matches(value)

    /** Split a `path#fn` handler ref; null if malformed. */
    fun parseHandlerRef(value: String): Pair<String, String>? {
        // indexOf finds the first '#', so a second '#' lands in the function part and fails FN; a
        // result of -1 (no '#') or 0 (empty path) returns null.
        val hash = value.indexOf('#')
        if (hash <= 0) return null
        // The path part goes through DeftManifestParser.normalizeModulePath, and a null result
        // there rejects the whole ref; the normalized value, not the raw text, becomes the
        // returned module.
        val mod = DeftManifestParser.normalizeModulePath(value.substring(0, hash)) ?: return null
        val fn = value.substring(hash + 1).takeIf { FN.matches(it) } ?: return null
        return mod to fn
    }

    /**
     * Parse the manifest `tools` field. `null` = the app declares no tools
     * (absence is not an error). Any structural violation throws.
     */
    fun parse(element: JsonElement?): List<DeftTool> {
        // Both a missing field and an explicit JSON null mean the app declares no tools, so an
        // empty list is returned rather than an error.
        if (element == null || element is JsonNull) return emptyList()
        val arr = element as? JsonArray
            ?: throw IllegalArgumentException("tools must be an array of {name, description, params, handler}")
        // The count is checked before any entry is parsed, so an array of nine entries fails here
        // even if every entry is valid.
        if (arr.size > MAX_TOOLS_PER_APP) throw IllegalArgumentException("at most $MAX_TOOLS_PER_APP tools per app")
        // Holds names already accepted; HashSet.add returns false on a repeat, which turns a
        // second 'search' into the duplicate error.
        val seen = HashSet<String>()
        return arr.map { el ->
            val obj = el as? JsonObject
                ?: throw IllegalArgumentException("each tool must be {name, description, params, handler}")
            // A missing or non-string name becomes the empty string, which never matches NAME, so
            // it is reported through the same name error.
            val name = (obj["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
            if (!validName(name)) {
                throw IllegalArgumentException("tool name '$name' must match [a-z][a-z0-9_]{0,31}")
            }
            if (!seen.add(name)) throw IllegalArgumentException("duplicate tool '$name'")
            // The description is trimmed before its length is checked, so a whitespace-only
            // description is empty and rejected, and the stored text has no outer spaces.
            val description = (obj["description"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty().trim()
            if (description.isEmpty() || description.length > MAX_DESCRIPTION) {
                throw IllegalArgumentException("tool '$name' description must be 1-$MAX_DESCRIPTION characters")
            }
            val params = when (val p = obj["params"]) {
                is JsonObject -> p
                // The substituted schema is the same one emptyParams builds, so it passes
                // schemaError and argsError then rejects any argument at all.
                null -> emptyParams()   // no params = takes no arguments
                else -> throw IllegalArgumentException("tool '$name' params must be a JSON schema object")
            }
            // schemaError returns only the first problem found, and it is wrapped with the tool
            // name into the thrown message.
            schemaError(params)?.let { throw IllegalArgumentException("tool '$name' params: $it") }
            val handler = when (val h = obj["handler"]) {
                is JsonPrimitive -> h.takeIf { it.isString }?.content
                    ?: throw IllegalArgumentException("tool '$name' handler must be \"./tools.js#fn\"")
                is JsonObject -> {
                    // The object form must have exactly one key, isolate; an extra key or a
                    // missing one both fail this set comparison.
                    if (h.keys != setOf("isolate")) {
                        throw IllegalArgumentException(
                            "tool '$name' handler object must be {\"isolate\": \"./tools.js#fn\"}",
                        )
                    }
                    (h["isolate"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
                }
                else -> throw IllegalArgumentException(
                    "tool '$name' handler must be \"./tools.js#fn\" or {\"isolate\": \"./tools.js#fn\"}",
                )
            }
            val (module, fn) = parseHandlerRef(handler)
                ?: throw IllegalArgumentException(
                    "tool '$name' handler must be a same-origin .js path and a function, like ./tools.js#run",
                )
            // The last argument records which handler form was used: true only when handler was
            // the {"isolate": ...} object.
            DeftTool(name, description, params, module, fn, obj["handler"] is JsonObject)
        }
    }

    fun emptyParams(): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        put("properties", JsonObject(emptyMap()))
    }

    // ── Declaration-time schema validation ───────────────────────────────────

    fun schemaError(schema: JsonObject): String? {
        // The limit is compared against the length of the compact serialized schema, before any
        // keyword is examined.
        if (schema.toString().length > MAX_SCHEMA_BYTES) return "schema is larger than $MAX_SCHEMA_BYTES bytes"
        for (key in schema.keys) {
            // Only these four keywords are allowed at the top level; anything else, for example
            // oneOf, stops validation at the first one met.
            if (key !in setOf("type", "properties", "required", "description")) {
                return "unsupported schema keyword '$key'"
            }
        }
        // The type must be the primitive whose content is object; a missing type gives null here
        // and fails too.
        if ((schema["type"] as? JsonPrimitive)?.content != "object") return "type must be \"object\""
        val propsEl = schema["properties"]
        val props = when (propsEl) {
            // A schema without properties is treated as declaring none, which still permits
            // required only if it is empty.
            null -> JsonObject(emptyMap())
            is JsonObject -> propsEl
            else -> return "properties must be an object"
        }
        if (props.size > MAX_PROPERTIES) return "at most $MAX_PROPERTIES properties"
        // Properties are checked in declaration order and the first failing one ends validation.
        for ((name, defEl) in props) {
            if (!PROP.matches(name)) return "property name '$name' must match [A-Za-z_][A-Za-z0-9_]{0,31}"
            val def = defEl as? JsonObject ?: return "property '$name' must be an object"
            propertyError(name, def)?.let { return it }
        }
        schema["required"]?.let { req ->
            val arr = req as? JsonArray ?: return "required must be an array"
            // Each required entry must be a string naming a declared property; with properties {}
            // and required ["x"], 'x' is unknown and reported.
            for (r in arr) {
                val rn = (r as? JsonPrimitive)?.takeIf { it.isString }?.content
                if (rn == null || !props.containsKey(rn)) {
                    return "required names an unknown property '${(r as? JsonPrimitive)?.content}'"
                }
            }
        }
        return null
    }

    private fun propertyError(name: String, def: JsonObject): String? {
        for (key in def.keys) {
            if (key !in PROP_KEYS) return "property '$name': unsupported keyword '$key'"
        }
        // Every property must carry a type; the type value decides which of the later keywords are
        // allowed.
        val type = (def["type"] as? JsonPrimitive)?.content
            ?: return "property '$name' needs a type"
        if (type == "array") {
            // Flat arrays of primitives only.
            val items = def["items"] as? JsonObject
                ?: return "property '$name': array needs items {type}"
            val itemType = (items["type"] as? JsonPrimitive)?.content
            // items must be exactly {type: <primitive>}, so nested arrays or objects and extra
            // item keywords are refused.
            if (items.keys != setOf("type") || itemType !in PRIMITIVES) {
                return "property '$name': items must be {type: string|number|integer|boolean}"
            }
        } else if (type !in PRIMITIVES) {
            return "property '$name': type must be string, number, integer, boolean or array"
        }
        def["description"]?.let {
            if (it !is JsonPrimitive || !it.isString || it.content.length > 200) {
                return "property '$name': description must be a string of at most 200 characters"
            }
        }
        // Because array is not in PRIMITIVES, enum on an array property is rejected here.
        def["enum"]?.let { e ->
            if (type !in PRIMITIVES) return "property '$name': enum only on string, number, integer or boolean"
            val arr = e as? JsonArray ?: return "property '$name': enum must be an array"
            if (arr.isEmpty() || arr.size > MAX_ENUM) return "property '$name': enum needs 1-$MAX_ENUM values"
            // Each enum value must pass the same check used on call arguments, so an integer enum
            // of [1, 2.5] fails on 2.5.
            for (v in arr) if (!matchesType(type, v)) return "property '$name': enum value $v is not a $type"
        }
        for (bound in listOf("minimum", "maximum")) {
            def[bound]?.let { b ->
                if (type != "number" && type != "integer") {
                    return "property '$name': $bound only on number or integer"
                }
                // A bound has to be an unquoted number; a quoted value such as "5" is rejected
                // even though it parses as a double.
                if ((b as? JsonPrimitive)?.doubleOrNull == null || b is JsonPrimitive && b.isString) {
                    return "property '$name': $bound must be a number"
                }
            }
        }
        def["maxLength"]?.let { m ->
            if (type != "string") return "property '$name': maxLength only on string"
            val v = (m as? JsonPrimitive)?.doubleOrNull
            // Accepts whole positive numbers: 10 or 10.0 pass, while 0 and 2.5 fail.
            if (v == null || v < 1 || v != floor(v)) return "property '$name': maxLength must be a positive integer"
        }
        return null
    }

    private fun matchesType(type: String, value: JsonElement): Boolean {
        // Only primitives can match; arrays and objects always return false, which valueError
        // relies on before casting.
        val p = value as? JsonPrimitive ?: return false
        // isString separates quoted from bare values, so "3" is a string but not a number. An
        // integer must be finite with no fraction: 3.0 passes, 3.5 fails.
        return when (type) {
            "string" -> p.isString
            "number" -> !p.isString && p.doubleOrNull != null
            "integer" -> !p.isString && p.doubleOrNull?.let { it == floor(it) && !it.isInfinite() } == true
            "boolean" -> !p.isString && p.booleanOrNull != null
            else -> false
        }
    }

    // ── Invocation-time argument validation ──────────────────────────────────

    /**
     * Validate a call's arguments against the tool's parsed schema. null = OK.
     */
    fun argsError(schema: JsonObject, args: JsonObject): String? {
        // Reads the schema without rechecking it, so it relies on the schema having passed
        // schemaError when the tool was parsed.
        val props = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
        val required = (schema["required"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        for (r in required) {
            // For a required argument, an explicit null counts the same as leaving the key out.
            if (args[r] == null || args[r] is JsonNull) return "missing required argument '$r'"
        }
        // Every argument key must be a declared property; the error lists the allowed names, or
        // none when the schema declares no properties.
        for ((key, value) in args) {
            val def = props[key] as? JsonObject
                ?: return "unknown argument '$key' (allowed: ${props.keys.joinToString().ifBlank { "none" }})"
            // Optional arguments may be sent as null and skip all value checks.
            if (value is JsonNull) continue   // explicit null = "not provided"
            valueError(key, def, value)?.let { return it }
        }
        return null
    }

    private fun valueError(key: String, def: JsonObject, value: JsonElement): String? {
        val type = (def["type"] as? JsonPrimitive)?.content.orEmpty()
        // Array arguments get only the item count limit and a per-item type check; enum and bounds
        // do not apply to them.
        if (type == "array") {
            val arr = value as? JsonArray ?: return "argument '$key' must be an array"
            if (arr.size > MAX_ARRAY_ITEMS) return "argument '$key' has more than $MAX_ARRAY_ITEMS items"
            val itemType = ((def["items"] as? JsonObject)?.get("type") as? JsonPrimitive)?.content.orEmpty()
            for (el in arr) {
                if (!matchesType(itemType, el)) return "argument '$key' must be an array of $itemType"
            }
            return null
        }
        if (!matchesType(type, value)) return "argument '$key' must be a $type"
        // This cast holds because matchesType returns true only for primitives.
        val p = value as JsonPrimitive
        (def["enum"] as? JsonArray)?.let { allowed ->
            if (allowed.none { (it as? JsonPrimitive)?.content == p.content }) {
                // Enum values are compared by their text content. Type has already been matched,
                // so for numbers the text must be spelled the same: 1 does not equal 1.0.
                return "argument '$key' must be one of ${allowed.joinToString { (it as JsonPrimitive).content }}"
            }
        }
        // Bounds apply only to bare values that parse as numbers; bare booleans do not parse as
        // doubles, so they skip this block.
        if (!p.isString) {
            val n = p.doubleOrNull
            if (n != null) {
                (def["minimum"] as? JsonPrimitive)?.doubleOrNull?.let { if (n < it) return "argument '$key' must be at least ${def["minimum"]}" }
                (def["maximum"] as? JsonPrimitive)?.doubleOrNull?.let { if (n > it) return "argument '$key' must be at most ${def["maximum"]}" }
            }
        } else {
            // Without a declared maxLength, strings are capped at MAX_STRING; a declared value is
            // truncated to an Int first.
            val max = (def["maxLength"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: MAX_STRING
            // The length compared is in UTF-16 code units, so characters outside the Basic
            // Multilingual Plane count as two.
            if (p.content.length > max) return "argument '$key' is longer than $max characters"
        }
        return null
    }
}
