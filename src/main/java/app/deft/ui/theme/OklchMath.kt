package app.deft.ui.theme

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pure OKLCH ↔ sRGB conversion, parsing, and contrast/hue-distance helpers.
 *
 * The sRGB ↔ linear-RGB ↔ OKLab transforms use the OKLab matrices, operating on
 * **linear** RGB channel values in 0..1 (gamma encode/decode handles the sRGB
 * transfer). Everything here is `Double`, pure Kotlin, no Android classes.
 */
object OklchMath {

    // ------------------------------------------------------------------ parsing

    // `oklch(L% C H)` / `oklch(L C H / A)` — whitespace-separated, tolerant.
    private val oklchRe = Regex(
        """oklch\(\s*([0-9.]+%?)\s+([0-9.]+)\s+([0-9.]+)\s*(?:/\s*([0-9.]+%?)\s*)?\)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Parse an `oklch()` literal or a 6-/3-digit `#rrggbb` hex string. Returns
     * null on anything malformed or out of range (no lenient/fallback value).
     */
    fun parse(text: String): Oklch? {
        val s = text.trim()
        if (s.startsWith("#")) return fromHex(s)
        val m = oklchRe.matchEntire(s) ?: return null
        // Lightness accepts a percentage or a bare 0..1 number; "82.5%" and "0.825" parse the
        // same.
        val l = parseNum(m.groupValues[1]) ?: return null // `82.5%` → 0..1
        val c = m.groupValues[2].toDoubleOrNull() ?: return null
        val h = m.groupValues[3].toDoubleOrNull() ?: return null
        // An absent alpha means opaque; alpha may also be given as a percentage.
        val a = m.groupValues[4].takeIf { it.isNotEmpty() }?.let(::parseNum) ?: 1.0
        // Lightness outside 0..1 or chroma above 0.5 rejects the whole value; hue and alpha are
        // normalised instead.
        if (l !in 0.0..1.0 || c !in 0.0..0.5) return null
        // Hue wraps into 0..360, so 400 becomes 40.
        return Oklch(l, c, ((h % 360.0) + 360.0) % 360.0, a.coerceIn(0.0, 1.0))
    }

    private fun parseNum(v: String): Double? =
        if (v.endsWith("%")) v.dropLast(1).toDoubleOrNull()?.let { it / 100.0 } else v.toDoubleOrNull()

    /** Parse `#rrggbb` / `#rgb` to OKLCH (alpha 1). Null for any other shape. */
    fun fromHex(hex: String): Oklch? {
        var h = hex.trim().removePrefix("#")
        // The short form doubles each digit: "abc" becomes "aabbcc".
        if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
        // The digit check is explicit because toLongOrNull(16) would also accept a leading sign.
        if (h.length != 6 || !h.all { it.lowercaseChar() in "0123456789abcdef" }) return null
        val value = h.toLongOrNull(16) ?: return null
        return fromArgb(0xFF000000L or value)
    }

    /** OKLCH from a packed 0xAARRGGBB sRGB colour (alpha preserved). */
    fun fromArgb(argb: Long): Oklch {
        val r = decode(((argb shr 16) and 0xFF) / 255.0)
        val g = decode(((argb shr 8) and 0xFF) / 255.0)
        val b = decode((argb and 0xFF) / 255.0)
        // sRGB → LMS, then cube-root.
        val lc = 0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b
        val mc = 0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b
        val sc = 0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b
        val l_ = cbrt(lc); val m_ = cbrt(mc); val s_ = cbrt(sc)
        val L = 0.2104542553 * l_ + 0.7936177850 * m_ - 0.0040720468 * s_
        val a = 1.9779984951 * l_ - 2.4285922050 * m_ + 0.4505937099 * s_
        val bb = 0.0259040371 * l_ + 0.7827717662 * m_ - 0.8086757660 * s_
        val c = sqrt(a * a + bb * bb)
        // atan2 gives -180..180; this shifts it into 0..360. For greys chroma is near zero and the
        // hue carries no meaning.
        var hue = Math.toDegrees(atan2(bb, a))
        if (hue < 0) hue += 360.0
        return Oklch(L, c, hue, ((argb shr 24) and 0xFF) / 255.0)
    }

    // --------------------------------------------------------------- contrast

    private fun luminanceLin(argb: Long, shift: Int): Double = decode(((argb shr shift) and 0xFF) / 255.0)

    /** WCAG relative luminance of an sRGB (0xAARRGGBB) colour, 0..1. */
    fun luminance(argb: Long): Double {
        // Alpha is ignored; only the colour channels count.
        val r = luminanceLin(argb, 16)
        val g = luminanceLin(argb, 8)
        val b = luminanceLin(argb, 0)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio between two sRGB colours, 1..21. */
    fun contrast(a: Long, b: Long): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The 0.05 terms bound the ratio: white on black gives 1.05 / 0.05 = 21, and equal colours
        // give 1.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /** Flatten `fg` over an opaque `bg` (alpha-composite), result opaque. */
    fun composite(fg: Long, bg: Long): Long {
        // Only fg's alpha is used, and bg is treated as opaque. An fg alpha of 0x80 mixes about
        // 50/50.
        val a = ((fg shr 24) and 0xFF) / 255.0
        fun mix(shift: Int): Long {
            val f = (fg shr shift) and 0xFF
            val b = (bg shr shift) and 0xFF
            return (f * a + b * (1.0 - a)).roundToInt().toLong()
        }
        return 0xFF000000L or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    // --------------------------------------------------------------- hue

    /** Shortest arc between two hues, in degrees, 0..180 (wraps through 0/360). */
    fun hueDistance(a: Double, b: Double): Double {
        // abs keeps the remainder non-negative; 350 vs 10 gives 340, which folds to 20.
        val d = abs(a - b) % 360.0
        return if (d > 180.0) 360.0 - d else d
    }

    // --------------------------------------------------------------- helpers

    /** sRGB gamma decode (encoded 0..1 → linear). */
    private fun decode(v: Double): Double = if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

    /** sRGB gamma encode (linear → encoded 0..1). */
    internal fun encodeSrgb(x: Double): Double = if (x <= 0.0031308) 12.92 * x else 1.055 * x.pow(1.0 / 2.4) - 0.055
}
