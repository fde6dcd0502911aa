package app.deft.workspace

import java.util.regex.Pattern

/**
 * Glob, grep and size-formatting helpers. Everything here is path-pattern and text reasoning
 * with no Android dependencies, so it is unit-testable in isolation.
 */
object WorkspaceFiles {
    /** Cap on listed entries. */
    const val LIST_MAX_ENTRIES = 200

    /** Cap on grep hits. */
    const val GREP_MAX_HITS = 40

    /** Default and maximum number of context lines printed around each grep hit. */
    const val GREP_DEFAULT_CONTEXT = 2

    const val GREP_MAX_CONTEXT = 20

    /** Per-line character cap in grep output. */
    const val LINE_PREVIEW = 400

    /**
     * Glob match of a workspace-relative path against a pattern. `**` spans any number of path
     * segments, including none. Patterns WITHOUT a `/` may match at any depth.
     */
    fun globMatches(
        relative: String,
        pattern: String,
    ): Boolean {
        val path = relative.replace('\\', '/').trim().trimStart(*charArrayOf())
        if (path.isEmpty()) {
            return false
        }
        val pat = pattern.replace('\\', '/').trim().trimStart(*charArrayOf())
        if (pat.isEmpty()) {
            return true // empty pattern matches everything
        }
        return expandBraces(pat).any { globToRegex(it).matches(path) }
    }

    /**
     * Compiles the pattern as a case-insensitive regex; a pattern that is not valid regex
     * falls back to a literal match - so a half-typed `(`, `[` or `\d` still answers instead of
     * erroring. Returns the pattern plus whether this fallback happened.
     */
    fun compileGrep(pattern: String): Pair<Pattern, Boolean> {
        val flags = Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        return try {
            Pattern.compile(pattern, flags) to false
        } catch (_: Throwable) {
            Pattern.compile(Pattern.quote(pattern), flags) to true
        }
    }

    /** Rounds a byte count to whole multiples of 1024 or 1024 * 1024 once it reaches 1024. */
    fun formatSize(bytes: Long): String =
        when {
            bytes < 1024 -> "$bytes"
            bytes < 1024 * 1024 -> "${(bytes + 512) / 1024}"
            else -> "${(bytes + 512 * 1024) / (1024 * 1024)}"
        }

    /**
     * Renders one grep hit block: "rel:line:text" for the match line and "rel:line-text" for
     * context lines, with 1-based line numbers.
     */
    fun grepHitBlock(
        rel: String,
        lines: List<String>,
        matchIndex: Int,
        context: Int,
    ): String {
        val from = (matchIndex - context).coerceAtLeast(0)
        val to = (matchIndex + context).coerceAtMost(lines.lastIndex)
        return (from..to).joinToString("\n") { i ->
            val mark = if (i == matchIndex) ':' else '-'
            "$rel:${i + 1}$mark${lines[i].take(LINE_PREVIEW)}"
        }
    }

    /**
     * Replaces the first match with each non-blank, comma-separated alternative of its group 1,
     * expanding the results recursively.
     */
    private fun expandBraces(pattern: String): List<String> {
        val m = Regex("").find(pattern) ?: return listOf(pattern)
        return m.groupValues[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .flatMap { expandBraces(pattern.replaceRange(m.range, it)) }
            .ifEmpty { listOf(pattern) }
    }

    private fun globToRegex(glob: String): Regex {
        val g = if ('/' in glob) glob else "**/$glob" // slash-less pattern floats to any depth
        val out = StringBuilder("^")
        var i = 0
        while (i < g.length) {
            when {
                g.startsWith("**/", i) -> {
                    out.append("(?:.*/)?")
                    i += 3
                }
                g.startsWith("**", i) -> {
                    out.append(".*")
                    i += 2
                }
                g[i] == '*' -> {
                    out.append("")
                    i++
                }
                g[i] == '?' -> {
                    out.append("")
                    i++
                }
                else -> {
                    out.append(Regex.escape(g[i].toString()))
                    i++
                }
            }
        }
        out.append('$')
        return Regex(out.toString())
    }
}
