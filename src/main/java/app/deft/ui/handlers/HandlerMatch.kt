package app.deft.ui.handlers

import app.deft.registry.DeftHandles

/** Maps a shared item's content type onto the handler aliases. */
object HandlerMatch {
    const val MAX_URL = 2048

    private val mimeShape = Regex("")

    fun normalizeMime(raw: String?): String? {
        // A type is what precedes any parameter (`charset`, `name`, ...).
        val base = raw?.substringBefore(';')?.trim()?.lowercase() ?: return null
        if (!mimeShape.matches(base)) return null
        // text/x-vcard is treated as text/vcard.
        return if (base == "text/x-vcard") "text/vcard" else base
    }

    fun mimeMatches(declared: String, actual: String): Boolean {
        val d = normalizeMime(declared) ?: return false
        val a = normalizeMime(actual) ?: return false
        val (dt, ds) = d.split('/', limit = 2)
        val (at, sub) = a.split('/', limit = 2)
        if (dt != at) return false
        return ds == "*" || sub == "*" || ds == sub
    }

    fun handlesMime(handles: DeftHandles, actual: String): Boolean =
        handles.mimeTypes.any { mimeMatches(it, actual) }

    fun handlesScheme(handles: DeftHandles, scheme: String): Boolean =
        scheme.lowercase() in handles.schemes

    /** Whether a registration can receive the item an alias stands for. */
    fun overlaps(handles: DeftHandles, alias: HandlerAlias): Boolean =
        alias.mime?.let { handlesMime(handles, it) }
            ?: alias.scheme?.let { handlesScheme(handles, it) }
            ?: false

    /**
     * The aliases with at least one candidate among [all].
     */
    fun enabledAliases(all: List<DeftHandles>): Set<HandlerAlias> {
        val specific = setOf(HandlerAlias.VIEW_CALENDAR.mime, HandlerAlias.VIEW_VCARD.mime)
        val enabled = HandlerAlias.entries.filter { alias ->
            when (alias) {
                // A registration limited to the calendar or vCard types does not
                // enable the generic text alias.
                HandlerAlias.VIEW_TEXT -> all.any { app ->
                    app.mimeTypes.any { normalizeMime(it) !in specific && mimeMatches(it, alias.mime!!) }
                }
                else -> all.any { overlaps(it, alias) }
            }
        }.toMutableSet()
        // The generic text alias supersedes the calendar and vCard aliases.
        if (HandlerAlias.VIEW_TEXT in enabled) enabled.removeAll {
            it == HandlerAlias.VIEW_CALENDAR || it == HandlerAlias.VIEW_VCARD
        }
        return enabled
    }

    /** Whether [url] is a non-empty, bounded, control-free URL of [scheme]. */
    fun validLinkUrl(url: String?, scheme: String): Boolean {
        if (url.isNullOrEmpty() || url.length > MAX_URL) return false
        if (url.any { it < ' ' || it == '\u007F' }) return false
        return url.substringBefore(':', "").lowercase() == scheme
    }

    /**
     * Resolve the remembered choice for an alias. A stored choice is kept only
     * while it is still among the candidates.
     */
    fun rememberedChoice(remembered: String?, candidates: List<String>): String? =
        remembered?.takeIf { it in candidates }
}
