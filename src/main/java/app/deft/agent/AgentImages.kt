package app.deft.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Loads, resizes, flattens, and JPEG-encodes vision attachments.
 *
 * The long edge is capped at [MAX_SIDE]. Alpha is flattened onto white so transparent images
 * don't become black patches.
 */
object AgentImages {
  /** Long-edge cap in pixels. */
  const val MAX_SIDE = 1568

  /** Thumbnail long edge in pixels. */
  const val THUMB_SIDE = 160

  const val JPEG_QUALITY = 85

  /**
   * Loads [uri] into a resized, alpha-flattened JPEG attachment, or null if it can't be decoded
   * (undecodable images fail gracefully — they're simply not attached).
   */
  suspend fun load(context: Context, uri: Uri, name: String): AgentAttachment.Image? =
    withContext(Dispatchers.IO) {
      // Any decode, I/O or encoding exception becomes null, so a bad image is simply left out.
      runCatching {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val d = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
          decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
          // Sizing during decode avoids allocating full resolution; 4000x3000 decodes at
          // 1568x1176.
          val (w, h) = targetSize(info.size.width, info.size.height, MAX_SIDE)
          decoder.setTargetSize(w, h)
        }
        val flat = flattenOnWhite(d)
        d.recycle()

        val baos = ByteArrayOutputStream()
        // A failed encode yields no attachment rather than one with empty data.
        if (!flat.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)) {
          flat.recycle()
          return@runCatching null
        }
        // NO_WRAP keeps the payload on one line, since line breaks would break the data URL.
        val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

        // Derived from the flattened image so transparency shows as white; 1568x1176 gives
        // 160x120.
        val (thumbWidth, thumbHeight) = targetSize(flat.width, flat.height, THUMB_SIDE)
        val thumb = Bitmap.createScaledBitmap(flat, thumbWidth, thumbHeight, true)
        flat.recycle()

        AgentAttachment.Image(
          id = AgentAttachments.nextId(),
          name = name,
          dataUrl = "data:image/jpeg;base64,$base64",
          thumb = thumb.asImageBitmap(),
        )
      }.getOrNull()
    }

  /** Scaled size so the long edge fits [maxSide], preserving aspect ratio; never below 1 pixel. */
  internal fun targetSize(width: Int, height: Int, maxSide: Int): Pair<Int, Int> {
    // Non-positive sizes clamp to 1 so the long edge is never zero when dividing.
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    val longEdge = maxOf(w, h)
    // Images within the cap are never upscaled.
    if (longEdge <= maxSide) return w to h
    val ratio = maxSide.toDouble() / longEdge
    return (w * ratio).roundToInt().coerceAtLeast(1) to (h * ratio).roundToInt().coerceAtLeast(1)
  }

  private fun flattenOnWhite(src: Bitmap): Bitmap {
    val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // JPEG has no alpha, so transparent pixels are composited onto white first.
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(src, 0f, 0f, null)
    return out
  }
}
