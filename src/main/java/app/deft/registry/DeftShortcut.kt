package app.deft.registry

/**
 * A declared App Shortcut: [id] a Process-unique handle, [name] the menu
 * label, [url] the navigation URL it launches.
 */
data class DeftShortcut(
    val id: String,
    val name: String,
    val url: String,
)
