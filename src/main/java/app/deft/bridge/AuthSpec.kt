package app.deft.bridge

import java.net.URI

/**
 * Pure rules for the `auth` bridge module (scheme, validation, nonce format).
 */
internal object AuthSpec {
    /** The redirect path prefix; the nonce is its single segment. */
    private const val PATH_PREFIX = "/cb/"

    /** 128-bit nonce as lowercase hex. */
    private val NONCE = Regex("^[0-9a-f]{32}$")

    /** Longest auth start URL accepted, in characters, before any parsing. */
    const val MAX_URL = 8192

    /** The redirect scheme for a package. */
    fun scheme(packageName: String): String = "$packageName.auth"

    /** `<scheme>:/cb/<nonce>`, turned back into a nonce by [nonceFromPath]. */
    fun redirectUri(scheme: String, nonce: String): String = "$scheme:$PATH_PREFIX$nonce"

    /**
     * Only lowercase hex matches, so an uppercase nonce is rejected.
     */
    fun isNonce(text: String): Boolean = NONCE.matches(text)

    /**
     * The nonce carried in a redirect's path, or null when it is not exactly the
     * expected `/cb/<32-hex>` shape.
     */
    fun nonceFromPath(path: String?): String? {
        if (path == null || !path.startsWith(PATH_PREFIX)) return null
        val rest = path.removePrefix(PATH_PREFIX)
        // A bare "/cb/" leaves an empty rest, and extra segments contain '/', so both fail the
        // regex and give null.
        return rest.takeIf { isNonce(it) }
    }

    /** Why [url] is not acceptable as an auth start, or null when it is: it must be
     *  https, have a host, and carry no user info. */
    fun startUrlProblem(url: String): String? {
        // Checked before parsing, so an oversized string is never handed to URI.
        if (url.length > MAX_URL) return "url is too long"
        val uri = runCatching { URI(url) }.getOrNull() ?: return "url is not valid"
        // A relative URL has a null scheme, which fails this comparison.
        if (!"https".equals(uri.scheme, ignoreCase = true)) return "url must use https"
        if (uri.host.isNullOrBlank()) return "url needs a host"
        // Rejects forms such as "user@host" in the authority.
        if (uri.rawUserInfo != null) return "url may not contain user info"
        return null
    }
}
