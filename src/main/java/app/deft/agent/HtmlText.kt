package app.deft.agent

import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Dependency-free HTML → plain-text extraction. Comments, scripts, styles, head, and other embedded
 * non-content elements are dropped wholesale *first*, block boundaries become newlines, and the
 * remaining markup is stripped rather than parsed.
 *
 * Links are kept as `text [url]` with a strict allowlist — http(s) only, length-capped, count-capped;
 * any other link keeps only its text.
 */
object HtmlText {
    private const val MAX_LINKS = 40
    private const val MAX_HREF = 120

    private val title = Regex("<title[^<>]*>([\\s\\S]{0,500}?)</title\\s*>", RegexOption.IGNORE_CASE)
    // Whole elements that are never page content: comments, executable / stylesheet / framed sources,
    // <head> (the title is captured separately above), and SVG art.
    private val dropped = Regex(
        "<!--[\\s\\S]*?(?:-->|$)|<(script|style|noscript|template|svg|head|iframe|object)\\b[^<>]*>[\\s\\S]*?(?:</\\1\\s*>|$)",
        RegexOption.IGNORE_CASE,
    )
    private val link = Regex("",
        RegexOption.IGNORE_CASE)
    // Block-level boundaries become newlines so the text keeps a readable shape.
    private val block = Regex("</?(p|div|br|li|tr|h[1-6]|section|article|header|footer|nav|ul|ol|table|blockquote|pre|dt|dd)\\b[^<>]*>", RegexOption.IGNORE_CASE)
    private val tag = Regex("")
    private val entity = Regex("")
    private val spaces = Regex("")
    private val blankLines = Regex("")

    private val named = mapOf(
        "" to "&", "" to "<", "" to ">", "quot" to "\"", "apos" to "'",
        "" to " ", "copy" to "", "reg" to "", "mdash" to "-", "ndash" to "-",
        "hellip" to "...", "" to "'", "rsquo" to "'", "" to "\"", "" to "\"", "bull" to "*",
    )

    /** Clean HTML down to readable text; the page title leads as its own paragraph. */
    fun toText(html: String): String {
        val heading = title.find(html)?.groupValues?.get(1)?.let { decode(stripTags(it)).trim() }.orEmpty()
        var s = dropped.replace(html, " ")
        var linkCount = 0
        s = link.replace(s) { m ->
            val text = stripTags(m.groupValues[2]).trim()
            val href = m.groupValues[1].trim()
            val keep = linkCount < MAX_LINKS && href.length <= MAX_HREF &&
                (href.startsWith("https://") || href.startsWith("http://"))
            if (keep) linkCount++
            when {
                text.isEmpty() -> ""
                keep -> "$text [$href]"
                else -> text
            }
        }
        s = block.replace(s, "\n")
        s = decode(tag.replace(s, ""))
        val lines = s.lines().map { it.replace(spaces, " ").trim() }
        val body = blankLines.replace(lines.joinToString("\n").trim(), "\n\n")
        return if (heading.isEmpty()) body else "$heading\n\n$body"
    }

    private fun stripTags(s: String): String = tag.replace(s, "")

    /** Decode named, decimal and hex entities; anything that can't be decoded stays as written. */
    internal fun decode(s: String): String = entity.replace(s) { m ->
        val code = m.groupValues[1]
        val decoded = when {
            code.startsWith("") || code.startsWith("") -> codePoint(code.substring(2), 16)
            code.startsWith("#") -> codePoint(code.substring(1), 10)
            else -> named[code] ?: m.value
        }
        decoded ?: m.value
    }

    /** Lone surrogates and out-of-range code points are refused. */
    private fun codePoint(digits: String, radix: Int): String? {
        val cp = digits.toIntOrNull(radix) ?: return null
        if (cp <= 0 || cp > 0x10FFFF || cp in 0xD800..0xDFFF) return null
        return String(Character.toChars(cp))
    }

    /** Truncate to a UTF-8 byte budget. */
    fun cap(text: String, maxBytes: Int): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= maxBytes) return text
        return String(bytes, 0, maxBytes, Charsets.UTF_8).trimEnd(*charArrayOf())
    }
}
