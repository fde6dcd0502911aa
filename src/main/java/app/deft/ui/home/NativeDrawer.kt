package app.deft.ui.home

import androidx.annotation.RequiresApi
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Monochrome layer of a launcher icon, as a white-on-transparent
 * bitmap mask, for tinting. Null if the icon isn't
 * adaptive or has no monochrome layer.
 */
internal fun android.content.pm.LauncherActivityInfo.toMonochromeMask(
    sizePx: Int,
): androidx.compose.ui.graphics.ImageBitmap? {
    // Monochrome layers exist only from API 33; older devices always get null.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return null
    val mono = monochromeLayer(getIcon(0)) ?: return null
    val bmp = android.graphics.Bitmap.createBitmap(
        sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888,
    )
    // Adaptive monochrome layers draw into the 108dp canvas with the
    // artwork inset in the centre ~66%; offset the bounds so the icon
    // fills the same box as the full-colour icons around it.
    val pad = sizePx / 4
    // For sizePx 96, pad is 24: the layer spans 144px, so its ~66% artwork fills about 96px.
    mono.setBounds(-pad, -pad, sizePx + pad, sizePx + pad)
    mono.draw(android.graphics.Canvas(bmp))
    return bmp.asImageBitmap()
}

@RequiresApi(android.os.Build.VERSION_CODES.TIRAMISU)
private fun monochromeLayer(icon: android.graphics.drawable.Drawable): android.graphics.drawable.Drawable? =
    if (icon is android.graphics.drawable.AdaptiveIconDrawable) icon.monochrome else null

/**
 * Rasterize this drawable into an ImageBitmap at [sizePx].
 */
internal fun android.graphics.drawable.Drawable.toIconBitmap(sizePx: Int): ImageBitmap {
    // An exact-size bitmap is reused without redrawing; any other drawable is rasterized.
    val bmp = if (this is android.graphics.drawable.BitmapDrawable && this.bitmap != null &&
        this.bitmap.width == sizePx && this.bitmap.height == sizePx
    ) {
        this.bitmap
    } else {
        val b = android.graphics.Bitmap.createBitmap(
            sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888,
        )
        val canvas = android.graphics.Canvas(b)
        // This permanently changes the drawable's own bounds.
        this.setBounds(0, 0, sizePx, sizePx)
        this.draw(canvas)
        b
    }
    return bmp.asImageBitmap()
}
