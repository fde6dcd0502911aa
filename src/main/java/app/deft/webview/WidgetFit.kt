package app.deft.webview

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

// Widget-fit oracle: render a Deft home widget at a declared size in a
// WebView, then compare the document's own scroll size against the declared
// frame.

object WidgetFit {
    const val COLUMNS = 4
    const val DEFAULT_PAD = 12

    /** A phone-class viewport width in dp; the default frame width. */
    const val PHONE_WIDTH = 411

    /** Inset of the widget canvas on each side, in dp. */
    const val CANVAS_INSET = 28

    /** Read the element's own `--deft-pad` so the FIT math uses the real frame
     *  height, not the 12px default. */
    fun padOf(tokensCss: String?): Int =
        tokensCss?.let { padRule.find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?.takeIf { it > 0 } ?: DEFAULT_PAD

    /**
     * Only whole px values match. For "1.5px" or "1em" padOf falls back to DEFAULT_PAD. Only the
     * first occurrence is read.
     */
    private val padRule = Regex("""--deft-pad:\s*(\d+)px""")

    // Returns (w, h) in CSS px of the element's declared frame for "CxR".
    // null means the size doesn't parse — nothing to size against.
    fun framePx(size: String, widthDp: Int = PHONE_WIDTH, pad: Int = DEFAULT_PAD): Pair<Int, Int>? {
        val parts = size.split('x')
        if (parts.size != 2) return null
        // Columns are limited to 1..COLUMNS and rows to 1..4. "0x2", "5x1", "2x2x1" or non-numeric
        // parts give null.
        val c = parts[0].toIntOrNull()?.takeIf { it in 1..COLUMNS } ?: return null
        val r = parts[1].toIntOrNull()?.takeIf { it in 1..4 } ?: return null
        // Usable width is widthDp minus the canvas inset on each side;
        // col = (usable - 3*pad) / COLUMNS. Frame height is
        // rowHeight*rows + (rows-1)*pad with rowHeight = 7*pad.
        val col = (widthDp - 2 * CANVAS_INSET - 3 * pad) / COLUMNS
        val w = c * col + (c - 1) * pad
        val h = r * (7 * pad) + (r - 1) * pad
        return w to h
    }

    // Compare probeRaw against the declared frame; emit WARN findings on
    // overflow. A 1px cushion avoids false positives from device-pixel
    // rounding when the WebView is sized in dp.
    fun findings(size: String, frame: Pair<Int, Int>, probeRaw: String): List<WebViewFinding> {
        // Malformed JSON, or JSON that is not an object, yields no findings rather than an error.
        val el = try { Json.parseToJsonElement(probeRaw) as JsonObject } catch (_: Throwable) { return emptyList() }
        // A missing or non-integer sw or sh reads as 0, which never exceeds a frame, so a partial
        // probe reports nothing for that axis.
        val sw = (el["sw"] as? JsonPrimitive)?.intOrNull ?: 0
        val sh = (el["sh"] as? JsonPrimitive)?.intOrNull ?: 0
        val out = mutableListOf<WebViewFinding>()
        // The content must be strictly more than 1px over the frame. A 170px frame warns at 172px
        // but not at 171px.
        if (sw > frame.first + 1) {
            out += WebViewFindings.finding(
                "WARN", "widget",
                "size $size: content is ${sw}px wide in a ${frame.first}px frame; the rest is clipped",
            )
        }
        if (sh > frame.second + 1) {
            out += WebViewFindings.finding(
                "WARN", "widget",
                "size $size: content is ${sh}px tall in a ${frame.second}px frame; the rest is clipped",
            )
        }
        return out
    }

    // JS probe returning the viewport and scroll sizes as JSON.
    const val PROBE_JS = """
        (function(){
          var e = document.scrollingElement || document.documentElement, b = document.body;
          return JSON.stringify({
            w: window.innerWidth, h: window.innerHeight,
            sw: Math.max(e.scrollWidth, b ? b.scrollWidth : 0),
            sh: Math.max(e.scrollHeight, b ? b.scrollHeight : 0)
          });
        })()
    """
}
