package app.deft.registry

/** What the library contributes to the system. */
data class DeftHandles(
    /** MIME types the library can view. */
    val mimeTypes: List<String> = emptyList(),
    /** URI schemes the library can open. */
    val schemes: List<String> = emptyList(),
    /** `https://<domain>/<path>` link patterns the library will claim. */
    val links: List<String> = emptyList(),
) {
    /**
     * True only when the library claims no MIME type, no scheme and no link pattern.
     */
    val isEmpty: Boolean get() = mimeTypes.isEmpty() && schemes.isEmpty() && links.isEmpty()
}
