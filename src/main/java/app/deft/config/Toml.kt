package app.deft.config

/**
 * Minimal, dependency-free TOML layer: just flat keys and `[section]` tables,
 * parsed line by line.
 *
 * The parser is deliberately lenient:
 * - Section headers (`[a.b]`) are skipped, but the keys below are read in a
 *   flattened way.
 * - Comments (`#`, outside strings) are stripped.
 * - `key = "value"`, `key = 'value'` or `key = value` are accepted.
 * - Unknown lines are ignored instead of fatal.
 */
object Toml {

    /** Parses TOML into a flat map of key → string value. */
    fun parse(text: String): Map<String, String> {
        // A repeated key keeps its first position but its last value.
        val out = linkedMapOf<String, String>()
        for (raw in text.lineSequence()) {
            val line = stripComment(raw).trim()
            if (line.isEmpty()) continue
            // Headers are skipped, so `x` under `[a]` and `x` under `[b]` collide in one flat key.
            if (line.startsWith("[")) continue // section: read the keys as flat
            val eq = line.indexOf('=')
            // This rejects lines with no '=' and lines with an empty key. The value starts after
            // the first '=', so it may itself contain '='.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim()
            out[key] = unquote(line.substring(eq + 1).trim())
        }
        return out
    }

    // Removes a `#` that appears outside quotes.
    private fun stripComment(raw: String): String {
        var inDouble = false
        var inSingle = false
        for (i in raw.indices) {
            val c = raw[i]
            when {
                // A quote of one kind inside the other kind does not toggle state, so `"it's #
                // here"` keeps its '#'.
                c == '"' && !inSingle -> inDouble = !inDouble
                c == '\'' && !inDouble -> inSingle = !inSingle
                c == '#' && !inDouble && !inSingle -> return raw.substring(0, i)
            }
        }
        return raw
    }

    private fun unquote(value: String): String {
        // The length check keeps a lone `"` from being treated as a quoted empty string.
        if (value.length >= 2 &&
            ((value.first() == '"' && value.last() == '"') ||
                (value.first() == '\'' && value.last() == '\''))
        ) {
            val inner = value.substring(1, value.length - 1)
            // Only \" and \n are unescaped, for either quote style.
            return inner.replace("\\\"", "\"").replace("\\n", "\n")
        }
        return value
    }

    // --- Typed access ---
    fun str(map: Map<String, String>, key: String, default: String): String =
        map[key]?.takeIf { it.isNotBlank() } ?: default

    /**
     * Values arrive already trimmed. A non-integer such as "4.0" yields the default.
     */
    fun int(map: Map<String, String>, key: String, default: Int): Int =
        map[key]?.toIntOrNull() ?: default

    fun float(map: Map<String, String>, key: String, default: Float): Float =
        map[key]?.toFloatOrNull() ?: default

    /**
     * Matching ignores case, so "TRUE" is true. Anything else, such as "yes", yields the default.
     */
    fun bool(map: Map<String, String>, key: String, default: Boolean): Boolean =
        when (map[key]?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> default
        }

    // --- Encoding (flat, keys in the given order) ---
    fun encode(entries: List<Pair<String, Any>>): String =
        entries.joinToString("\n", postfix = "\n") { (k, v) -> "$k = ${encodeValue(v)}" }

    private fun encodeValue(value: Any): String = when (value) {
        is Boolean -> value.toString()
        is Int -> value.toString()
        is Long -> value.toString()
        is Float -> formatNumber(value.toDouble())
        is Double -> formatNumber(value)
        else -> {
            // Backslashes are escaped before quotes so the added ones are not doubled. For
            // example, a"b is written as "a\"b".
            val s = value.toString().replace("\\", "\\\\").replace("\"", "\\\"")
            "\"$s\""
        }
    }

    /**
     * Whole values drop the fraction: 2.0 is written as "2", while 1.5 stays "1.5".
     */
    private fun formatNumber(value: Double): String =
        if (value == value.toInt().toDouble()) value.toInt().toString() else value.toString()
}
