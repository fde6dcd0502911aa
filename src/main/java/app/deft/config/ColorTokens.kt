/*
 * Bundles a mode string with six Compose Color values as one value.
 */
package app.deft.config

import androidx.compose.ui.graphics.Color

data class ColorTokens(
    val mode: String,
    val background: Color,
    val surface: Color,
    val foreground: Color,
    val muted: Color,
    val accent: Color,
    val red: Color,
)
