package app.deft.webview

/**
 * One observed problem on the live page: a console.error / console.warn, an uncaught exception /
 * unhandled rejection (via the WebView console-message bridge + [app.deft.webview.WebViewFindings.HOOK_JS]),
 * a CSP violation ([app.deft.webview.WebViewFindings.HOOK_JS] SecurityPolicyViolationEvent), an
 * HTTP >= 400 for the main document or dependency-shaped subresources, or a failed main-frame
 * resource load.
 *
 * Native Uncaught* console lines are dropped as duplicates; they are not stored as their own
 * finding kind.
 */
data class WebViewFinding(
    val level: String,
    val kind: String,
    val text: String,
    val source: String = "",
    val line: Int = 0,
) {
    fun lineText(): String = buildString {
        append(level)
        append(' ')
        append(kind)
        append(' ')
        append(text)
        // Source is printed only for console findings; http and load findings already carry the
        // URL in their text.
        if (source.isNotBlank() && kind == "console") {
            append(" @ ").append(source)
            if (line > 0) append(':').append(line)
        }
    }

    fun fingerprint(): Long {
        // The offset basis is written as a signed Long, so its bit pattern fits in 64 bits.
        var h = -0x340d631b7bdddcdbL // FNV offset basis
        h = fnv(h, level)
        h = fnv(h, kind)
        h = fnv(h, text)
        h = fnv(h, source)
        // Line is folded in last. Findings that differ only in line therefore get different
        // fingerprints.
        h = h xor line.toLong()
        h *= 0x100000001b3L
        return h
    }
}
