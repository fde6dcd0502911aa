/*
 * Counts how many calls in a row with the same tool name and whitespace-stripped arguments
 * returned an identical result, and turns that streak into a verdict. Each `check` call updates
 * the `seen` map, which nothing here ever clears, so the streaks last as long as the instance. A
 * streak of at least `noteAt` yields a `Note` and one of at least `stopAt` yields a `Stop`, each
 * with text from the companion.
 */
package app.deft.agent

/**
 * Per-turn detector for an agent that calls a tool again with the same
 * arguments and keeps getting the same result.
 */
class RepeatGuard(
    private val noteAt: Int = 2,
    private val stopAt: Int = 4,
) {
    private val seen = HashMap<String, Seen>() // name\u0000normalized-args -> same-result streak

    /** Key: name + whitespace-stripped args, so cosmetic whitespace differences dedup. */
    fun check(name: String, args: String, result: String): Verdict {
        // The NUL separator keeps the tool name from running into the arguments when the key is
        // built.
        val key = "$name\u0000" + normalize(args)
        val last = seen[key]
        // With the defaults, four identical results give n=1,2,3,4: the second and third calls are
        // Note and the fourth is Stop. A different result resets n to 1.
        val n = if (last != null && last.result == result) last.times + 1 else 1
        seen[key] = Seen(result, n)

        return when {
            // Stop is tested first, so it wins once both thresholds are met; if `stopAt` ≤
            // `noteAt`, Note never appears.
            n >= stopAt -> Verdict.Stop(stopText(name, n))
            n >= noteAt -> Verdict.Note(noteText(name, n))
            else -> Verdict.Ok
        }
    }

    sealed interface Verdict {
        data object Ok : Verdict
        data class Note(val text: String) : Verdict
        data class Stop(val text: String) : Verdict
    }

    private class Seen(val result: String, var times: Int)

    /**
     * This removes all whitespace, including whitespace inside quoted values, and it maps empty or
     * all-blank args to "{}" so they share a key.
     */
    private fun normalize(args: String): String =
        args.filterNot(Char::isWhitespace).ifEmpty { "{}" }

    companion object {
        fun noteText(name: String, times: Int) =
            "note: $name returned exactly this result $times times in a row this turn; " +
                "calling it again will not change it. Clearing logs does not change " +
                "apps.verify. If your edits are not changing a finding, the cause is " +
                "not in the code you edited (it may be in the runtime or the launcher): " +
                "stop retrying, make a different change, or tell the user what still fails."

        fun stopText(name: String, times: Int) =
            "I stopped: `$name` gave the same result $times times in a row, so retrying " +
                "would not help. The findings above are still open; tell me how to continue."
    }
}
