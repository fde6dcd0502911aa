package app.deft.webview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page policy (CSP) and the verify report's rules. */
class WebViewPolicyTest {
    private fun directive(csp: String, name: String) =
        csp.split("; ").first { it.startsWith("$name ") }.removePrefix("$name ")

    @Test
    fun cspListsOnlySafeOriginsAndLiftsWhatTheFlagsSay() {
        val base = CspBuilder.build(CspPolicy())
        assertEquals("'none'", directive(base, "default-src"))
        assertEquals("'self'", directive(base, "script-src"))
        assertEquals("'self'", directive(base, "connect-src"))
        assertEquals("'none'", directive(base, "frame-src"))
        assertEquals("'none'", directive(base, "frame-ancestors"))
        assertTrue(base.endsWith("require-trusted-types-for 'script'; trusted-types deft"))

        val listed = CspBuilder.build(CspPolicy(
            connectOrigins = listOf("https://api.example.com", "http://plain.example.com", "https://x.com/path", "https://api.example.com"),
            flags = setOf(CspFlag.WASM),
        ), extraScript = " 'sha256-abc'")
        assertEquals("'self' https://api.example.com", directive(listed, "connect-src"))
        assertEquals("'self' 'sha256-abc' 'wasm-unsafe-eval'", directive(listed, "script-src"))
        assertEquals("'self' data: blob: https://api.example.com", directive(listed, "img-src"))

        val open = CspBuilder.build(CspPolicy(connectOrigins = listOf("https://a.example.com"), flags = setOf(CspFlag.OPEN_NETWORK)))
        assertEquals("'self' https: wss:", directive(open, "connect-src"))
        assertEquals("'self' blob: mediastream: https:", directive(open, "media-src"))

        // Offline wins over open; it keeps 'self' only to frame internal app origins.
        val offline = CspBuilder.build(CspPolicy(
            flags = setOf(CspFlag.NO_NETWORK, CspFlag.OPEN_NETWORK),
            embedOrigins = listOf("https://js.example.com"),
            frameOrigins = listOf("https://w1.app.deft.internal", "https://evil.com"),
            frameAncestors = listOf("https://home.app.deft.internal", "https://evil.com"),
        ))
        assertEquals("'self'", directive(offline, "connect-src"))
        assertEquals("'none'", directive(offline, "worker-src"))
        assertEquals("https://w1.app.deft.internal", directive(offline, "frame-src"))
        assertEquals("https://home.app.deft.internal", directive(offline, "frame-ancestors"))
        assertEquals("'self'", directive(offline, "script-src"))
    }

    @Test
    fun embedsMayRunScriptsAndFrames() {
        val csp = CspBuilder.build(CspPolicy(embedOrigins = listOf("https://js.example.com", "https://bad..x", "http://js.example.com")))
        assertEquals("'self' https://js.example.com", directive(csp, "script-src"))
        assertEquals("https://js.example.com", directive(csp, "frame-src"))
        assertEquals("'self' https://js.example.com", directive(csp, "connect-src"))
        assertTrue(csp.endsWith("trusted-types deft default"))
    }

    @Test
    fun reportCountsFindingsAndRingKeepsTheNewestDistinctOnes() {
        val err = WebViewFindings.finding("ERROR", "http", "500 /x")
        val warn = WebViewFindings.finding("WARN", "layout", "a\nb")
        assertEquals("a b", warn.text)
        val text = WebViewFindings.format("notes", listOf(err, warn), "https://n.app.deft.internal/", overflow = true)
        assertEquals(listOf("issues", "slug=notes", "url=https://n.app.deft.internal/", "errors=1", "warnings=1",
            "ERROR http 500 /x", "WARN layout a b", "…truncated"), text.lines())
        assertTrue(WebViewFindings.format("n", emptyList(), finished = false).startsWith("timeout\n"))
        assertEquals("ok\nslug=n\nerrors=0\nwarnings=0\nnothing", WebViewFindings.format("n", emptyList(), emptyHint = "nothing"))

        // Native "Uncaught" lines repeat the hook's own report and are dropped; CSP lines get their kind.
        assertNull(WebViewFindings.consoleFinding("ERROR", "Uncaught TypeError: x"))
        assertEquals("csp", WebViewFindings.consoleFinding("ERROR", "[csp] connect-src https://x")!!.kind)
        assertTrue(WebViewFindings.shouldRecordHttp(false, "https://a/b/lib.mjs?v=1"))
        assertFalse(WebViewFindings.shouldRecordHttp(false, "https://a/favicon.js"))
        assertFalse(WebViewFindings.shouldRecordHttp(false, "https://a/pic.png"))

        val ring = WebViewFindingRing(max = 2)
        listOf(err, err, warn, WebViewFindings.finding("INFO", "net", "n")).forEach(ring::offer)
        val (kept, overflowed) = ring.snapshot()
        assertEquals(listOf("a b", "n"), kept.map { it.text })
        assertTrue(overflowed)
    }

    @Test
    fun widgetFramesFollowTheDeclaredSizeAndFlagOverflow() {
        assertEquals(12, WidgetFit.padOf(":root { --deft-pad: 12px; }"))
        assertEquals(WidgetFit.DEFAULT_PAD, WidgetFit.padOf("--deft-pad: 1.5px"))
        // 411 dp wide: (411 - 56 - 36) / 4 = 79 px columns; rows are 7 pads high.
        assertEquals(170 to 84, WidgetFit.framePx("2x1"))
        assertNull(WidgetFit.framePx("5x1"))
        val findings = WidgetFit.findings("2x1", 170 to 84, """{"w":170,"h":84,"sw":172,"sh":85}""")
        assertEquals(listOf("size 2x1: content is 172px wide in a 170px frame; the rest is clipped"), findings.map { it.text })
        assertTrue(WidgetFit.findings("2x1", 170 to 84, "not json").isEmpty())
    }
}
