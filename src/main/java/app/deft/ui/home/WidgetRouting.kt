package app.deft.ui.home

import app.deft.webview.WebViewFindings

/**
 * Pure decisions for the Home WebView feature: origin canonicalization, the origin channel
 * verdict, error attribution, the setup-link allow-list and the scripts injected into widget
 * frames.
 *
 * Origin matching is equality of canonical `https://host[:port]` strings.
 */
object WidgetRouting {

    const val BROAD_RULE = "https://*.app.deft.internal"

    // ── Origin canonicalization ───────────────────────────────────────────────────────────

    /** `https://host[:port]` lowercased, or null for anything that is not a real origin. Only
     *  `https` is accepted; userinfo is refused outright; the default port (443) is elided
     *  so `https://h:443` == `https://h`. */
    fun canonical(originOrUrl: String): String? {
        val uri = try {
            java.net.URI(originOrUrl.trim())
        } catch (_: Exception) {
            return null
        }
        // A URI without a host, such as a relative path, is refused before the scheme is looked
        // at.
        val host = uri.host?.lowercase() ?: return null
        if (uri.scheme?.lowercase() != "https" || uri.userInfo != null) return null
        val port = uri.port
        return when (port) {
            -1, 443 -> "https://$host"
            else -> "https://$host:$port"
        }
    }

    // ── The origin verdict ────────────────────────────────────────────────────────────────

    sealed interface Decision {
        /** Routed as the canonical origin of a placed widget. */
        data class Route(val origin: String) : Decision
        data class Reject(val reason: String) : Decision
    }

    // Reject reasons returned by [decide].
    const val REASON_OPAQUE = "opaque origin"
    const val REASON_MAIN_FRAME = "main frame"
    const val REASON_CANVAS = "canvas origin"
    const val REASON_NOT_PLACED = "origin is not a placed widget app"

    /**
     * Verdict order: opaque/null origin → reject; main frame → reject; canvas origin → reject
     * (exact-equal, canonical) even if that origin also has a placed row; placed → route by the
     * submitted origin; anything else → reject.
     */
    fun decide(sourceOrigin: String, isMainFrame: Boolean, canvasOrigin: String, placed: Set<String>): Decision {
        // Anything canonical refuses, including plain http or userinfo, is reported as an opaque
        // origin.
        val origin = canonical(sourceOrigin) ?: return Decision.Reject(REASON_OPAQUE)
        if (isMainFrame) return Decision.Reject(REASON_MAIN_FRAME)
        // The canvas check runs before the placed check, so the canvas origin is rejected even
        // when it also has a placed row.
        if (origin == canonical(canvasOrigin)) return Decision.Reject(REASON_CANVAS)
        if (origin !in placed) return Decision.Reject(REASON_NOT_PLACED)
        return Decision.Route(origin)
    }

    /**
     * Expands a frame-supplied `path` against `origin`. The path must start with a single `/`,
     * be at most [MAX_PATH] chars, contain no backslash or control characters, and the result
     * must stay on `origin`. Returns the absolute URL to load, an empty string for a null or
     * blank path, or null to refuse.
     */
    fun openUrl(origin: String, path: String?): String? {
        // An empty string, unlike null, means "no path given" rather than a refusal.
        if (path.isNullOrBlank()) return ""
        if (path.length > MAX_PATH || path[0] != '/' || path.startsWith("//")) return null
        if (path.any { it == '\\' || it.code < 0x20 || it.code == 0x7F }) return null
        val url = origin.trimEnd('/') + path
        // The joined URL must canonicalize to the same origin as `origin`, so a path that moves
        // the host or port is refused.
        return if (canonical(url) == canonical(origin)) url else null
    }

    private const val MAX_PATH = 1024

    // ── Console/JS-error attribution ──────────────────────────────────────────────────────

    data class Attribution(val origin: String, val text: String)

    /** The `[deft-widget <nonce> <origin>] ` prefix the injected console hook puts in front
     *  of every error/warn line of a frame; group 1 is the frame's origin. */
    private fun framePrefix(nonce: String): Regex =
        Regex("^\\[deft-widget ${Regex.escape(nonce)} (\\S+)] ")

    /**
     * Attribute a console message / JS error to a placed widget, or null to drop it. The
     * prefix carrying this view's nonce is stripped from the text. A `sourceId` whose canonical
     * origin is placed wins; otherwise the origin named in the prefix is used if it is placed.
     */
    fun attribute(sourceId: String, text: String, placed: Set<String>, nonce: String): Attribution? {
        /**
         * With an empty nonce no prefix is parsed, and attribution relies on `sourceId` alone.
         */
        val prefix = if (nonce.isEmpty()) null else framePrefix(nonce).find(text)
        /**
         * The prefix is stripped only when it carries this view's nonce; other text is kept whole.
         */
        val body = if (prefix != null) text.substring(prefix.range.last + 1) else text
        val bySource = canonical(sourceId)?.takeIf { it in placed }
        /**
         * The prefix origin is consulted only when the `sourceId` origin is not placed.
         */
        val byPrefix = prefix?.groupValues?.get(1)?.let(::canonical)?.takeIf { it in placed }
        val origin = bySource ?: byPrefix ?: return null
        return Attribution(origin, body)
    }

    /** A fresh per-view nonce: a random UUID without dashes. */
    fun newNonce(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    // ── Setup-link allow-listing ──────────────────────────────────────────────────────────

    /** Setup links use `deft://setup/<handle>`; the legacy `fl://setup/<handle>` form is
     *  accepted too. */
    fun isSetupUrl(url: String): Boolean =
        url.startsWith(SETUP_PREFIX) || url.startsWith(LEGACY_SETUP_PREFIX)

    /** How long after the last touch a gesture still counts as fresh. */
    const val GESTURE_WINDOW_MS: Long = 2_000L

    /** True when a touch was recorded (`lastTouchAt > 0`) no more than [GESTURE_WINDOW_MS]
     *  before `now` and not in the future. */
    fun gestureFresh(now: Long, lastTouchAt: Long): Boolean {
        // Zero or negative means no touch has been recorded.
        if (lastTouchAt <= 0L) return false
        val age = now - lastTouchAt
        // A touch after `now` gives a negative age and is stale; with now=5000, lastTouchAt=3000
        // is fresh and 2999 is not.
        return age in 0..GESTURE_WINDOW_MS
    }

    /** The decoded handle a setup link may open, or null to drop it: requires a gesture, a
     *  fresh touch, a setup URL and a handle that is in `waiting`. */
    fun setupTarget(url: String, hasGesture: Boolean, touchFresh: Boolean, waiting: Set<String>): String? {
        val sync = hasGesture && touchFresh
        if (!sync || !isSetupUrl(url)) return null
        val handle = try {
            // Both prefixes share `://setup/`; URLDecoder throws on a malformed `%` escape, and
            // `+` decodes to a space.
            java.net.URLDecoder.decode(url.substringAfter("://setup/"), "UTF-8")
        } catch (_: Exception) {
            return null
        }
        return handle.takeIf { it in waiting }
    }

    const val SETUP_PREFIX = "deft://setup/"
    const val LEGACY_SETUP_PREFIX = "fl://setup/"

    // ── Transport rate gate ───────────────────────────────────────────────────────────────

    /**
     * Fixed-window rate limiter: allows up to [limit] calls per [windowMs]. A clock that moves
     * backwards starts a new window.
     */
    class RateGate(private val limit: Int = 200, private val windowMs: Long = 1000L) {
        private var count = 0
        /**
         * Long.MIN_VALUE marks "no window yet"; it is tested first so `now - windowStart` is never
         * computed against it.
         */
        private var windowStart = Long.MIN_VALUE

        fun allow(now: Long): Boolean {
            // With the defaults, calls at 0..999 share one window and a call at 1000 starts a new
            // one.
            if (windowStart == Long.MIN_VALUE || now - windowStart >= windowMs || now < windowStart) {
                windowStart = now
                count = 0
            }
            // Refused calls still count toward the window.
            count++
            return count <= limit
        }
    }

    // ── Frame scripts ─────────────────────────────────────────────────────────────────────

    /** Message a frame posts to the bridge when its page is hidden. */
    const val BYE = "{\"type\":\"deft:bye\"}"

    /** Frame-side handling of `deft:theme` (re-fetch theme stylesheets) and `deft:reload`
     *  from the parent, plus the [BYE] post on `pagehide`. */
    const val FRAME_MESSAGES_JS = "addEventListener('message',function(e){if(e.source!==parent)return;var m=e.data;if(m==='deft:theme'){var r=Date.now();['/_deft/v1/theme.css','/_fl/v1/theme.css'].forEach(function(p){document.querySelectorAll('link[href*=\"'+p+'\"]').forEach(function(l){l.href=p+'?r='+r})});try{dispatchEvent(new Event('deft:theme'));dispatchEvent(new Event('fl:theme'))}catch(x){}}else if(m==='deft:reload'){location.reload()}});(function(){var p=self.jsBridge;addEventListener('pagehide',function(){try{p&&p.postMessage('{\"type\":\"deft:bye\"}')}catch(x){}})})();"

    /** Console hook that stamps every error/warn line with the nonce and the frame's origin. */
    private fun prefixHook(nonce: String): String =
        "(function(){['error','warn'].forEach(function(k){var f=console[k];console[k]=function(){var a=[].slice.call(arguments);a[0]='[deft-widget $nonce '+location.origin+'] '+String(a[0]);return f.apply(console,a)}})})();"

    /**
     * Only an exact string match counts; the same JSON with other spacing is not a bye.
     */
    fun isBye(raw: String?): Boolean = raw == BYE

    /** Script run in every frame; it only takes effect in subframes that are neither the
     *  canvas origin nor opaque. */
    fun frameScript(client: String, canvasOrigin: String, nonce: String): String {
        // An unparseable canvas origin becomes 'null', which the opaque check already excludes.
        val canvas = canonical(canvasOrigin) ?: "null"
        return "if(self!==top&&location.origin!=='" + canvas +
            "'&&location.origin!=='null'){document.documentElement.classList.add('deft-in-widget','fl-in-widget');" +
            FRAME_MESSAGES_JS + prefixHook(nonce) + "\n" + client + "\n" + WebViewFindings.HOOK_JS + "\n}"
    }
}
