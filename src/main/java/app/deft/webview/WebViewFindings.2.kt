package app.deft.webview

// Self-consistent rendering findings. A finding is a fact the runtime observed
// against the element's own declared tokens or OS-declared contracts
// (home-widget frames), not a prediction about a screen size.

/** 64-bit FNV-1a (offset 0xcbf29ce484222325, prime 0x100000001b3) folded
 *  over UTF-16 code units, with a 0x1f field separator mixed in after each
 *  string so ("ab","c") and ("a","bc") hash differently. Kotlin Long
 *  arithmetic wraps on overflow — exactly what the algorithm assumes. */
internal fun fnv(seed: Long, s: String): Long {
    var h = seed
    // Each UTF-16 code unit is XORed in whole rather than byte by byte, so a surrogate pair
    // contributes two units.
    for (ch in s) h = (h xor ch.code.toLong()) * FNV_PRIME
    h = h xor 0x1fL
    return h * FNV_PRIME
}

/**
 * A Long literal cannot exceed Long.MAX_VALUE, so the offset basis is written as its
 * two's-complement negative value.
 */
private const val FNV_OFFSET = -0x340d631b7bdddcdbL // 0xcbf29ce484222325 as signed
private const val FNV_PRIME = 0x100000001b3L

object WebViewFindings {
    /** One finding. `id` is the FNV-1a of category, "webview" and message,
     *  so it stays stable across runs. */
    fun finding(
        severity: String,
        category: String,
        message: String,
        element: String? = null,
        line: Int = 0,
    ): WebViewFinding {
        // Severity, element and line do not feed the hash, so the same message on different
        // elements shares one id.
        var h = FNV_OFFSET
        h = fnv(h, category)
        h = fnv(h, "webview")
        h = fnv(h, message)
        // id is "sha" followed by 16 hex digits.
        val id = "sha" + h.toULong().toString(16).padStart(16, '0')
        // A line of 0 or below is stored as null, so 0 means no line.
        return WebViewFinding(id, severity, category, element, message, line.takeIf { it > 0 })
    }
}
