package app.deft.ui.home

/**
 * A widget placement: which app, at what size, and whether it
 * sits in the grid (`inGrid`, true by default).
 */
data class WidgetPlacement(
    val app: String,
    val size: String,
    val inGrid: Boolean = true,
)
