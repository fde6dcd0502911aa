package app.deft.data

/**
 * Pure, Android-free logic for **embed** consent: the per-embedded-origin analogue of a host
 * capability grant.
 *
 * Each declared embed origin is in exactly one of three states:
 *  - **approved** — the user allowed it;
 *  - **refused**  — the user said no;
 *  - **pending**  — the user hasn't decided yet.
 *
 * Refusal rows are rewritten only for origins the user actually saw, and never override an
 * `approved` one.
 *
 * The grant sources are literal text ("embed" / "embed-refused").
 */
object EmbedConsent {
    const val SOURCE_APPROVED = "embed"
    const val SOURCE_REFUSED = "embed-refused"

    /**
     * Splits the [declared] origins into approved and pending ones, and computes the approved and
     * refused sets to write back when the stored ones don't match the declaration (null otherwise).
     */
    fun resolve(declared: List<String>, approved: List<String>, refused: List<String>): Resolution {
        // Duplicates collapse, keeping first-occurrence order in every output list.
        val origins = declared.distinct()
        val allowed = origins.filter { it in approved }
        // An origin in both stored lists counts as approved, never as refused.
        val alreadyRefused = origins.filter { it in refused && it !in approved }
        val untouched = origins.filter { it !in approved && it !in refused }
        // The stored sets restricted to the declared origins; pending ones are not recorded.
        val after: Pair<List<String>, List<String>>? = run {
            val newApproved = allowed
            val newRefused = alreadyRefused
            // Compared as sets, so order and duplicates never force a rewrite; stored origins no
            // longer declared do. E.g. declared [a], approved [a, b] gives rewrite ([a], []).
            if (newApproved.toSet() == approved.toSet() && newRefused.toSet() == refused.toSet()) {
                null
            } else {
                newApproved to newRefused
            }
        }
        return Resolution(approved = allowed, pending = untouched, rewrite = after)
    }

    /**
     * The stored embed-consent rows after the user resolved [declared] where exactly [ticked] was
     * allowed. An origin is APPROVED iff the user saw and ticked it; REFUSED iff the user saw and
     * did NOT tick it; an origin NOT in [shown] keeps its prior [approved] and [refused] state.
     */
    fun afterConsent(
        declared: List<String>,
        approved: List<String>,
        refused: List<String>,
        shown: List<String>,
        ticked: List<String>
    ): Pair<List<String>, List<String>> {
        val declaredSet = declared.distinct()
        val shownSet = shown.toSet()
        val tickedSet = ticked.toSet()
        // For a shown origin only the tick decides; ticked origins that are not shown or not
        // declared are ignored.
        val newApproved = declaredSet.filter { if (it in shownSet) it in tickedSet else it in approved }
        val newRefused = declaredSet.filter {
            // Same precedence as resolve: a prior approval beats a prior refusal.
            val wasRefused = it in refused && it !in approved
            if (it in shownSet) it !in tickedSet else wasRefused
        }
        // Origins not declared are dropped from both lists.
        return newApproved to newRefused
    }

    /**
     * Flips ONLY [origin]'s consent to [allow] and leaves every other origin exactly as it was.
     */
    fun toggle(
        declared: List<String>,
        approved: List<String>,
        refused: List<String>,
        origin: String,
        allow: Boolean
    ): Pair<List<String>, List<String>> = afterConsent(
        declared, approved, refused, shown = listOf(origin), ticked = if (allow) listOf(origin) else emptyList()
    )

    data class Resolution(
        val approved: List<String>,
        /** Declared origins with no decision yet. */
        val pending: List<String>,
        val rewrite: Pair<List<String>, List<String>>?
    )
}
