package app.deft.telephony

/**
 * MMI / USSD code validation, applied before a code reaches the dialer.
 *
 * Valid shape: starts with `*` or `#`, at least three characters (one body
 * character plus the `#` terminator), consists of `*`, `#` and ASCII
 * digits, and ends with `#`. Codes starting with `**`, `##` or `*#`, and
 * codes whose body starts with a listed service code followed by `*` or `#`,
 * are rejected as service codes.
 */
object UssdCodes {
    /** Shape: [*#] followed by 1 to 30 body characters (digits, `*`, `#`) and a `#` terminator. */
    private val SHAPE = Regex("""^[*#][0-9*#]{1,30}#$""")

    /** Service codes refused regardless of shape. */
    private val SERVICE = setOf(
        "21", "61", "62", "67",
        "002", "004",
        "30", "31", "33",
        "330", "331", "332", "333",
        "35", "351",
        "43", "03",
        "04", "042",
        "05", "052",
    )

    /**
     * True when [code] has a valid shape and is not a service code.
     */
    fun isValid(code: String): Boolean = code.matches(SHAPE) && !isServiceCode(code)

    private fun isServiceCode(code: String): Boolean {
        // These prefixes are refused outright, so "*#06#" is rejected even though it matches
        // SHAPE.
        if (code.startsWith("**") || code.startsWith("##") || code.startsWith("*#")) return true
        // isValid checks SHAPE first, so code has at least three characters here.
        val rest = code.substring(1) // drop the leading * or #
        // A listed code counts only when followed by `*` or `#`. "*21#" and "*21*5#" are refused,
        // "*2100#" is not, and "*330#" matches 330 rather than 33.
        return SERVICE.any { rest.startsWith(it) && rest.length > it.length && rest[it.length] in "*#" }
    }
}
