package app.deft.data

import app.deft.registry.DeftManifestParser

/**
 * Per-app network egress consent: resolves which network origins a web app may reach
 * from the origins its manifest declares and the consent rows stored for it.
 */
object NetworkConsent {

    /** Origin-row source: manifest entry. */
    const val SOURCE_MANIFEST = "manifest"

    /** Origin-row source: user-added server. */
    const val SOURCE_USER = "user"

    /** Sentinel row: an app installed before per-origin consent existed keeps the whole
     *  manifest declaration until consent is recorded; the set built by [afterConsent]
     *  no longer contains it. Carries no real origin. */
    const val LEGACY = "*legacy*"

    /** Sentinel row: consent has been recorded for this app, so "recorded: allow
     *  nothing" differs from "never recorded". Carries no real origin. */
    const val RECORDED = ""

    /** Maximum number of user-added servers. */
    const val MAX_USER_SERVERS = 16

    /** Result of resolving a launch against a manifest. */
    data class Resolution(
        /** Declared origins the stored consent allows, in the manifest's declaration order. */
        val served: List<String>,
        /** Declared origins not consented to yet. */
        val pending: List<String>,
        /** Non-null when the stored consent rows should be replaced with this origin set. */
        val rewrite: List<String>?,
    )

    /**
     * Resolves consent for one launch from the manifest's declared `network` origins
     * ([manifest]) and the stored consent rows ([stored]). Pure — the store reads happen
     * in the caller.
     */
    fun resolve(manifest: List<String>, stored: List<String>): Resolution {
        /**
         * Duplicates collapse, so served and pending each list an origin once, in first-declared
         * order.
         */
        val declared = manifest.distinct()
        /**
         * The legacy sentinel overrides every other stored row, none of which are consulted.
         */
        if (LEGACY in stored) {
            // Legacy install: serve the manifest's full declaration and record it as consent.
            return Resolution(served = declared, pending = emptyList(), rewrite = listOf(RECORDED) + declared)
        }
        /**
         * Only origin rows grant access; the RECORDED sentinel is dropped first.
         */
        val allowed = stored.filter { it != RECORDED }.toSet()
        /**
         * Stored origins the manifest no longer declares are pruned: stored [RECORDED, a, b] with
         * manifest [b, c] gives served [b], pending [c].
         */
        val served = declared.filter { it in allowed }
        val pending = declared.filter { it !in allowed }
        val desired = listOf(RECORDED) + served
        // Only a non-empty stored set that differs from the pruned one is rewritten.
        val rewrite = desired.takeIf { stored.isNotEmpty() && it.toSet() != stored.toSet() }
        return Resolution(served, pending, rewrite)
    }

    /** New stored set after the user resolves the consent sheet: the declared origins of
     *  [manifest] that are already served or in [shown], in manifest order, plus the
     *  [RECORDED] sentinel so an empty result still reads as recorded consent. */
    fun afterConsent(manifest: List<String>, stored: List<String>, shown: List<String>): List<String> {
        // Resolving first keeps stored origins that are no longer declared out of the new set.
        val current = resolve(manifest, stored).served.toSet()
        // Shown origins not in the manifest are ignored: manifest [a, b, c], served {a}, shown [c,
        // x] gives [RECORDED, a, c].
        return listOf(RECORDED) + manifest.distinct().filter { it in current || it in shown }
    }

    /** Normalizes a user-entered origin (trimmed, trailing slash removed, lowercased).
     *  Null when it is not a valid network origin. */
    fun userOrigin(input: String): String? {
        val origin = input.trim().removeSuffix("/").lowercase()
        return origin.takeIf(DeftManifestParser::validNetworkOrigin)
    }

    /** The full served allowlist: consented origins plus — when [userGranted] — the
     *  user-added servers, de-duplicated in insertion order. */
    fun served(consented: List<String>, userServers: List<String>, userGranted: Boolean): List<String> =
        (consented + userServers.takeIf { userGranted }.orEmpty()).distinct()
}
