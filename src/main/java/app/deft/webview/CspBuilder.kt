package app.deft.webview

import app.deft.registry.EmbedSuffixes
import kotlin.text.Regex

/**
 * Builds Content-Security-Policy strings for app WebViews.
 *
 * Pure Kotlin (no Android deps). Every `connect-src` origin is re-validated against
 * [SAFE_ORIGIN], every embed origin against [SAFE_EMBED] and every frame origin against
 * [SAFE_FRAME] before it lands in the policy string.
 */
object CspBuilder {
    /** A `connect-src` source: `https://host[:port]`. */
    private val SAFE_ORIGIN = Regex("""^https://[a-z0-9.-]+(?::[0-9]{1,5})?$""")

    /**
     * A `script-src` embed source: `https://(*.)?host[:port]`, where the host has at least
     * two labels.
     */
    private val SAFE_EMBED = Regex("""^https://(?:\*\.)?[a-z0-9-]+(?:\.[a-z0-9-]+)+(?::[0-9]{1,5})?$""")

    /**
     * Accepts a [SAFE_EMBED] origin; a wildcard (`*.`) origin is refused when the domain after
     * the wildcard is a public suffix ([EmbedSuffixes]).
     */
    private fun safeEmbed(origin: String): Boolean {
        // The pattern is checked first, so rest below always starts with a host or with "*.".
        if (!SAFE_EMBED.matches(origin)) return false
        val rest = origin.removePrefix("https://")
        if (!rest.startsWith("*.")) return true
        return !EmbedSuffixes.publicSuffix(rest.removePrefix("*.").substringBefore(':'))
    }

    /** Embed origins that pass [safeEmbed], in caller order, deduped. */
    fun safeEmbeds(embedOrigins: List<String>): List<String> =
        embedOrigins.filter(::safeEmbed).distinct()

    /**
     * This overload builds the policy from the fields of a CspPolicy.
     */
    fun build(policy: CspPolicy, extraScript: String = ""): String =
        build(
            connectOrigins = policy.connectOrigins,
            flags = policy.flags,
            embedOrigins = policy.embedOrigins,
            extraScript = extraScript,
            frameOrigins = policy.frameOrigins,
            frameAncestors = policy.frameAncestors,
        )

    fun build(
        connectOrigins: List<String>,
        flags: Set<CspFlag>,
        embedOrigins: List<String> = emptyList(),
        extraScript: String = "",
        // https://<prefix>.app.deft.internal origins this app's pages may frame; only
        // SAFE_FRAME matches land in frame-src.
        frameOrigins: List<String> = emptyList(),
        // Origins allowed to frame this app; only SAFE_FRAME matches land in frame-ancestors.
        frameAncestors: List<String> = emptyList(),
    ): String {
        // When both flags are set, NO_NETWORK takes precedence and OPEN_NETWORK is ignored.
        val noNetwork = CspFlag.NO_NETWORK in flags
        val openNetwork = !noNetwork && CspFlag.OPEN_NETWORK in flags
        // Under either flag, connect origins are not listed one by one. Open network uses scheme
        // sources instead.
        val hosts =
            if (noNetwork || openNetwork) emptyList()
            else connectOrigins.filter(SAFE_ORIGIN::matches).distinct()
        // NO_NETWORK drops embed origins from every directive.
        val safeEmbeds = if (noNetwork) emptyList() else safeEmbeds(embedOrigins)
        // Remote sources for img-src and media-src.
        val net =
            if (openNetwork) listOf("https:")
            else hosts
        // Embed origins not already listed as hosts; also allowed in connect-src and img-src.
        val scriptNet =
            if (openNetwork) emptyList()
            else safeEmbeds.filterNot(net::contains)
        // Embed origins are allowed in frame-src as well as script-src.
        val frames = safeEmbeds + frameOrigins.filter(SAFE_FRAME::matches).distinct()
        val connect =
            when {
                // Offline pages keep 'self' only when they frame internal app origins.
                noNetwork -> if (frameOrigins.any(SAFE_FRAME::matches)) "'self'" else "'none'"
                openNetwork -> "'self' https: wss:"
                else -> (listOf("'self'") + hosts + scriptNet).joinToString(" ")
            }
        // Worker scripts stay same-origin, and are refused entirely offline.
        val workerSrc = if (noNetwork) "'none'" else "'self'"
        val wasm = if (CspFlag.WASM in flags) " 'wasm-unsafe-eval'" else ""
        // With no frame origins, frame-src is 'none', so this page frames nothing.
        val forFrames = if (frames.isEmpty()) "'none'" else frames.joinToString(" ")
        // With embeds present, a Trusted Types policy named `default` is allowed as well.
        val trustedTypes =
            "require-trusted-types-for 'script'; trusted-types " +
                if (safeEmbeds.isEmpty()) "deft" else "deft default"
        // With no valid ancestors, the page cannot be framed by anyone.
        val ancestors =
            (frameAncestors.filter(SAFE_FRAME::matches).distinct().takeIf { it.isNotEmpty() }
                ?: listOf("'none'")).joinToString(" ")
        return buildString {
            // extraScript is appended with no separator, so a non-empty value must begin with a
            // space.
            append("default-src 'none'; script-src 'self'")
            append(extraScript)
            append(wasm)
            append(safeEmbeds.joinToString("") { " $it" })
            append("; style-src 'self'; ")
            append("img-src ${(listOf("'self'", "data:", "blob:") + net + scriptNet).joinToString(" ")}; ")
            append("font-src 'self'; ")
            append("media-src ${(listOf("'self'", "blob:", "mediastream:") + net).joinToString(" ")}; ")
            append("connect-src $connect; worker-src $workerSrc; ")
            append("manifest-src 'none'; ")
            append("object-src 'none'; frame-src $forFrames; ")
            append("child-src 'none'; frame-ancestors $ancestors; base-uri 'none'; form-action 'none'; ")
            append(trustedTypes)
        }
    }

    /** An `https://<prefix>.app.deft.internal` source for `frame-src` or `frame-ancestors`. */
    private val SAFE_FRAME = Regex("""^https://[a-z0-9-]+\.app\.deft\.internal$""")
}
