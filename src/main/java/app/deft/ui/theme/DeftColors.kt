package app.deft.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The runtime accent pair provided to composables: the accent color and the color drawn on top of it.
 */
data class DeftColors(
    val accent: Color,
    val onAccent: Color,
)
