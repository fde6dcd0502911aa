/*
 * Immutable value holder for shell layout and appearance settings.
 */
package app.deft.config

import androidx.compose.ui.graphics.Color

data class ShellConfig(
    val dockRadius: Float,
    val dockAlpha: Float,
    val searchCenter: Boolean,
    val wallpaper: Color,
    val typeScale: Float,
    val recentsCount: Int
)
