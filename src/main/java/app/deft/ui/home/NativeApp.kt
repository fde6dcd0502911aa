package app.deft.ui.home

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Only meaningful when icon is set; mono describes that bitmap.
 */
data class NativeApp(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: ImageBitmap? = null,
    // True when [icon] is the publisher's monochrome layer (an alpha
    // mask to be tinted white), false when it's a full-colour bitmap.
    val mono: Boolean = false,
)
