package app.deft.workspace

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON Canonicalization Scheme (RFC 8785): the byte-exact form that package and index signatures
 * cover. Object keys are sorted by UTF-16 code units, there is no whitespace, strings use the
 * minimal JSON escapes and numbers are written the way ECMAScript prints a double.
 */
object DeftJcs {
    fun of(obj: JsonObject): String = StringBuilder().also { write(obj, it) }.toString()

    private fun write(e: JsonElement, out: StringBuilder) {
        when (e) {
            is JsonNull -> out.append("null")
            is JsonObject -> {
                out.append('{')
                // String.compareTo compares UTF-16 code units, the order RFC 8785 asks for.
                e.keys.sorted().forEachIndexed { i, k ->
                    if (i > 0) out.append(',')
                    string(k, out)
                    out.append(':')
                    write(e.getValue(k), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                e.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    write(v, out)
                }
                out.append(']')
            }
            is JsonPrimitive -> when {
                e.isString -> string(e.content, out)
                e.content == "true" || e.content == "false" -> out.append(e.content)
                else -> out.append(number(e.content))
            }
        }
    }

    private fun string(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000c' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    /** ECMAScript Number.prototype.toString of the double [raw] denotes. */
    private fun number(raw: String): String {
        val d = raw.toDouble()
        if (d.isNaN() || d.isInfinite()) throw IllegalArgumentException("number not allowed in JCS: $raw")
        if (d == 0.0) return "0"
        // The fewest significant digits that still read back as the same double.
        val exact = BigDecimal(d)
        val shortest = (1..17).asSequence()
            .map { exact.round(MathContext(it, RoundingMode.HALF_EVEN)) }
            .first { it.toDouble() == d }
            .stripTrailingZeros()
        val digits = shortest.unscaledValue().abs().toString()
        val k = digits.length
        val n = k - shortest.scale()
        val body = when {
            n in k..21 -> digits + "0".repeat(n - k)
            n in 1..21 -> digits.substring(0, n) + "." + digits.substring(n)
            n in -5..0 -> "0." + "0".repeat(-n) + digits
            else -> {
                val e = n - 1
                val mantissa = if (k == 1) digits else digits[0] + "." + digits.substring(1)
                mantissa + "e" + (if (e >= 0) "+" else "-") + kotlin.math.abs(e)
            }
        }
        return if (d < 0) "-$body" else body
    }
}
