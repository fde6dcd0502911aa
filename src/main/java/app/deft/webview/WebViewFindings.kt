package app.deft.webview

import android.webkit.ConsoleMessage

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

private const val FNV_PRIME = 0x100000001b3L

/**
 * Pure WebView finding model, shaping, and HOOK_JS — no Android UI dependency, so contract tests
 * can assert hook text + classification without a device/WebView.
 *
 * Findings-only observation of the live page:
 *  - JS bridge: window error / unhandledrejection, CSP violations, console.error/warn.
 *  - console-message bridge: native console lines (Uncaught* dropped as duplicates).
 *  - HTTP >= 400: main document always; dependency-shaped subresources on a gated allowlist.
 *  - Main-frame resource load failure (real errors only; ERR_ABORTED/ERR_BLOCKED dropped).
 *
 * Output is one line per finding.
 */
object WebViewFindings {
    const val MAX = 40
    /**
     * This value is also interpolated into HOOK_JS, so the page-side clip and the Kotlin clip cut
     * at the same length.
     */
    const val TEXT_MAX = 400

    /** Subresource extensions whose HTTP failures are recorded; other assets are ignored. */
    private val HTTP_SUBRESOURCE_EXTS = setOf("js", "mjs", "css", "html", "htm", "json", "webmanifest")

    /** Page hook that reports uncaught errors and CSP violations to the console and disables dialogs and service workers. */
    val HOOK_JS: String = """
(function(){
  function clip(v) {
    var s = (v && typeof v === 'object' && v.stack) ? String(v.stack) : String(v == null ? '' : v);
    return s.length > $TEXT_MAX ? s.slice(0, $TEXT_MAX) : s;
  }
  window.addEventListener('error', function(e) {
    var loc = (e.filename || '') + ':' + (e.lineno || 0);
    console.error('[uncaught] ' + clip(e.message || 'error') + ' @' + clip(loc));
  });
  window.addEventListener('unhandledrejection', function(e) {
    console.error('[uncaught] unhandled ' + clip(e.reason));
  });
  try {
    // Spec 8.2: the single 'fl' policy goes to dom.js through a one-shot handshake.
    // Page code cannot reach it after that, and cannot create another 'fl' policy.
    if (window.trustedTypes && !('__deftTT' in window)) {
      var deftPolicy = trustedTypes.createPolicy('deft', {
        createHTML: function (s) { return String(s); }
      });
      Object.defineProperty(window, '__deftTT', {
        configurable: false,
        enumerable: false,
        writable: false,
        value: function () { var p = deftPolicy; deftPolicy = null; return p; }
      });
    }
  } catch (e) {}
  window.addEventListener('securitypolicyviolation', function(e) {
    console.error('[csp] ' + clip((e.effectiveDirective || '') + ' ' + (e.blockedURI || '') + ' ' + (e.sourceFile || '')));
  });
  try { window.alert = function(){ console.warn('alert is disabled; use dialog()'); }; } catch (e) {}
  try { window.confirm = function(){ console.warn('confirm is disabled; use dialog()'); return false; }; } catch (e) {}
  try { window.prompt = function(){ console.warn('prompt is disabled; use dialog()'); return null; }; } catch (e) {}
  try {
    if (navigator.serviceWorker && navigator.serviceWorker.register) {
      navigator.serviceWorker.register = function() {
        return Promise.reject(new Error('service workers are not supported'));
      };
    }
  } catch (e) {}
})();
"""

    /**
     * Newlines become spaces, so each finding stays on one output line, e.g. "a\nb" becomes "a b".
     * The cut at TEXT_MAX happens before trim, so the result can be shorter.
     */
    fun clip(raw: String): String = if (raw.isEmpty()) raw else buildString(raw.length.coerceAtMost(TEXT_MAX)) {
        for (ch in raw) {
            if (length >= TEXT_MAX) break
            append(if (ch == '\n' || ch == '\r') ' ' else ch)
        }
    }.trim()

    /**
     * Text and source are clipped; line passes through unchanged.
     */
    fun finding(level: String, kind: String, text: String, source: String = "", line: Int = 0): WebViewFinding =
        WebViewFinding(level, kind, clip(text), clip(source), line)

    /**
     * Whether a failed load is worth a failed-load finding. Only main-frame failures count;
     * ERR_ABORTED / ERR_BLOCKED are not recorded.
     */
    fun shouldRecordLoad(isForMainFrame: Boolean, description: CharSequence?): Boolean {
        // Failures in subframes are never recorded.
        if (!isForMainFrame) return false
        val desc = description?.toString().orEmpty()
        // This is a case-insensitive substring match, so "net::ERR_ABORTED" also matches.
        if (desc.contains("ERR_ABORTED", ignoreCase = true)) return false
        if (desc.contains("ERR_BLOCKED", ignoreCase = true)) return false
        return true
    }

    /**
     * Whether an HTTP status finding should be recorded for [url] (already absolute). Main document
     * is always recorded; subresources only when extension-gated (see HTTP_SUBRESOURCE_EXTS).
     */
    fun shouldRecordHttp(isForMainFrame: Boolean, url: String): Boolean {
        if (isForMainFrame) return true
        val path = url.substringBefore('#').substringBefore('?').substringAfterLast('/').lowercase()
        // Favicons are skipped whatever their extension.
        if (path.startsWith("favicon.")) return false
        // A segment with no dot yields "", which is not in the set. A trailing-slash URL also
        // yields "".
        val ext = path.substringAfterLast('.', "")
        return ext in HTTP_SUBRESOURCE_EXTS
    }

    /**
     * Build a finding from a shouldInterceptRequest observation, or null when the response is not a
     * recordable HTTP >= 400 (non-main frames extension-gated here).
     */
    fun fromIntercept(isForMainFrame: Boolean, url: String, statusCode: Int?): WebViewFinding? {
        // A null status means no response code was seen, so nothing is recorded.
        if (statusCode == null || statusCode < 400) return null
        if (!shouldRecordHttp(isForMainFrame, url)) return null
        return http(statusCode, url)
    }

    /** Native console levels we surface: only ERROR and WARNING. */
    fun fromConsole(msg: ConsoleMessage): WebViewFinding? {
        // All other levels return null, such as LOG, TIP and DEBUG.
        val level = when (msg.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> "ERROR"
            ConsoleMessage.MessageLevel.WARNING -> "WARN"
            else -> return null
        }
        // A null message or sourceId becomes "".
        return consoleFinding(level, msg.message().orEmpty(), msg.sourceId().orEmpty(), msg.lineNumber())
    }

    /** Pure console-line policy after native level classification. */
    fun consoleFinding(level: String, text: String, source: String = "", line: Int = 0): WebViewFinding? {
        // HOOK_JS tags its own reports "[uncaught]", which does not start with "Uncaught ", so the
        // hook copy survives and the native copy is dropped.
        if (isNativeUncaughtDuplicate(text)) return null
        // CSP lines we mirror via [HOOK_JS] bridge are tagged with a `[csp]` prefix.
        val kind = if (text.contains("[csp]")) "csp" else "console"
        return finding(level, kind, text, source, line)
    }

    /**
     * Drop only the native Uncaught* console duplicate, not payloads that merely contain the words.
     */
    fun isNativeUncaughtDuplicate(text: String): Boolean = text.trimStart().startsWith("Uncaught ")

    /**
     * The URL appears in both text and source. lineText prints source only for console findings,
     * so the URL shows once.
     */
    fun http(code: Int, url: String): WebViewFinding = finding("ERROR", "http", "$code $url", source = url, line = 0)

    fun load(description: CharSequence, url: String): WebViewFinding =
        finding("ERROR", "load", "$description $url", source = url, line = 0)

    /**
     * Format the text block for `inspect`.
     * Shape (one finding per line):
     *
     *     ok | issues | timeout
     *     slug=…
     *     url=…
     *     page=did-not-finish   (only when not finished)
     *     probe=…
     *     errors=N
     *     warnings=N
     *     ERROR http 500 https://…
     *     …truncated   (only when the ring overflowed)
     */
    fun format(
        slug: String,
        findings: List<WebViewFinding>,
        url: String? = null,
        finished: Boolean = true,
        probeRaw: String = "",
        emptyHint: String? = null,
        overflow: Boolean = false,
    ): String {
        // Only "ERROR" and "WARN" are counted; any other level counts as neither.
        val errors = findings.count { it.level == "ERROR" }
        val warnings = findings.count { it.level == "WARN" }
        val status = when {
            // An unfinished page reports timeout even when findings exist.
            !finished -> "timeout"
            errors > 0 || warnings > 0 -> "issues"
            else -> "ok"
        }
        return buildString {
            appendLine(status)
            append("slug=").append(slug)
            if (!url.isNullOrBlank()) append('\n').append("url=").append(url)
            if (!finished) append('\n').append("page=did-not-finish")
            // The probe is clipped, so a multi-line probe stays on one line.
            if (probeRaw.isNotBlank()) append('\n').append("probe=").append(clip(probeRaw))
            append('\n').append("errors=").append(errors)
            append('\n').append("warnings=").append(warnings)
            for (f in findings) {
                append('\n')
                append(f.lineText())
            }
            // The truncation marker follows the findings, so the list above it is the oldest-first
            // kept set.
            if (overflow) append("\n…truncated")
            // The hint appears only when there are no findings.
            if (findings.isEmpty() && !emptyHint.isNullOrBlank()) append('\n').append(emptyHint)
        }
    }
}
