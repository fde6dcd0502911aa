package app.deft.ui.theme

/** Spring motion parameters: damping ratio, stiffness and duration in milliseconds. */
data class SpringSpec(
    val dampingRatio: Float,
    val stiffness: Float,
    val durationMs: Int,
)
