package app.deft.webview

/**
 * An app's declared content security policy: the origins its document may
 * connect to, embed and be framed by, plus the default-deny flags it lifts.
 */
data class CspPolicy(
    /** Allowed connect origins. */
    val connectOrigins: List<String> = emptyList(),
    /** Independent default-deny dimensions the policy must lift explicitly. */
    val flags: Set<CspFlag> = emptySet(),
    /** Allowed embed origins. */
    val embedOrigins: List<String> = emptyList(),
    /** Allowed frame origins. */
    val frameOrigins: List<String> = emptyList(),
    /** Allowed frame ancestors. */
    val frameAncestors: List<String> = emptyList(),
) {
    /**
     * All lists are empty, so OFFLINE allows no connect, embed or frame origin and no frame
     * ancestor.
     */
    companion object {
        /** A policy with no origins and the [CspFlag.NO_NETWORK] flag set. */
        val OFFLINE = CspPolicy(flags = setOf(CspFlag.NO_NETWORK))
    }
}
