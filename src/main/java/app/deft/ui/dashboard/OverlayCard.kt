package app.deft.ui.dashboard

/**
 * The dashboard's status card: whether the state is [modified] and an optional [conflict].
 */
data class OverlayCard(
    val modified: Boolean,
    val conflict: String?,
)
