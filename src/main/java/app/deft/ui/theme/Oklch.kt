package app.deft.ui.theme

import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * An OKLCH colour in the app's pure-Kotlin model. Components are raw CSS `oklch()`
 * units: [l] in 0..1, [c] chroma, [h] hue in degrees, [alpha] 0..1 (1 = opaque).
 */
data class Oklch(
    val l: Double,
    val c: Double,
    val h: Double,
    val alpha: Double = 1.0,
) {
    /** Serialise to a CSS `oklch(...)` literal, dropping `/ 1` for opaque. */
    fun css(): String {
        // Alpha at or above 1 serialises as opaque, so out-of-range alpha never reaches the CSS
        // text.
        val alphaPart = if (alpha >= 1.0) "" else " / ${fmt(alpha)}"
        return "oklch(${fmt(l)} ${fmt(c)} ${fmt(h)}$alphaPart)"
    }

    /** The opaque-or-alpha colour packed as 0xAARRGGBB, for a Compose `Color(...)`. */
    fun toArgb(): Long {
        val srgb = toRgb255()
        // Alpha is clamped before scaling; 0.5 gives 127.5, rounded to 128 (0x80).
        val a = (alpha.coerceIn(0.0, 1.0) * 255).roundToInt().toLong()
        return (a shl 24) or (srgb[0].toLong() shl 16) or (srgb[1].toLong() shl 8) or srgb[2].toLong()
    }

    /** Inverse of [OklchMath.fromArgb]: sRGB (0..255 each) from this OKLCH colour. */
    private fun toRgb255(): IntArray {
        // Polar → Cartesian Lab.
        val hRad = Math.toRadians(h)
        val a = c * cos(hRad)
        val b = c * sin(hRad)
        // OKLab → LMS' → LMS.
        val l_ = l + 0.3963377774 * a + 0.2158037573 * b
        val m_ = l - 0.1055613458 * a - 0.0638541728 * b
        val s_ = l - 0.0894841775 * a - 1.2914855480 * b
        // Cubing undoes the cube root taken in fromArgb.
        val lc = l_ * l_ * l_
        val mc = m_ * m_ * m_
        val sc = s_ * s_ * s_
        // LMS → linear sRGB.
        var r = 4.0767416621 * lc - 3.3077115913 * mc + 0.2309699292 * sc
        var g = -1.2684380046 * lc + 2.6097574011 * mc - 0.3413193965 * sc
        var bl = -0.0041960863 * lc - 0.7034186147 * mc + 1.7076147010 * sc
        // Gamma-encode and clamp to gamut.
        r = OklchMath.encodeSrgb(r.coerceIn(0.0, 1.0)).coerceIn(0.0, 1.0)
        g = OklchMath.encodeSrgb(g.coerceIn(0.0, 1.0)).coerceIn(0.0, 1.0)
        bl = OklchMath.encodeSrgb(bl.coerceIn(0.0, 1.0)).coerceIn(0.0, 1.0)
        return intArrayOf((r * 255).roundToInt(), (g * 255).roundToInt(), (bl * 255).roundToInt())
    }

    /** Format a component for CSS, trimming trailing zeros (0.6200 → "0.62"). */
    private fun fmt(v: Double): String {
        // Locale.ROOT keeps '.' as the decimal separator CSS needs; 360.0 formats to "360.0000"
        // and trims to "360".
        val s = String.format(Locale.ROOT, "%.4f", v)
        return s.trimEnd('0').trimEnd('.').ifEmpty { "0" }
    }

    companion object {
        val WHITE = Oklch(1.0, 0.0, 0.0)
        val BLACK = Oklch(0.0, 0.0, 0.0)
    }
}
