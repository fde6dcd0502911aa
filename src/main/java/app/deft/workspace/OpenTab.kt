package app.deft.workspace

/**
 * A note tab. `workspaceId == null` means an empty tab.
 */
data class OpenTab(val id: String, val workspaceId: String?) {
    /**
     * Derived from workspaceId rather than stored, so it can never disagree with it.
     */
    val empty get() = workspaceId == null
}
