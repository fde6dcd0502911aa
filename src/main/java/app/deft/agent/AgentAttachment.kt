package app.deft.agent

import androidx.compose.ui.graphics.ImageBitmap

/** The three attachment kinds. */
sealed interface AgentAttachment {
  /**
   * Declared on the sealed interface, so callers can read id and name from any attachment without
   * a when over the three kinds.
   */
  val id: Long
  val name: String

  /** Image — held as a `data:` URL plus a thumbnail for display. */
  class Image(
    override val id: Long,
    override val name: String,
    val dataUrl: String,
    val thumb: ImageBitmap,
  ) : AgentAttachment

  /** PDF — kept as an inline `data:` URL along with its size in bytes. */
  class Pdf(
    override val id: Long,
    override val name: String,
    val dataUrl: String,
    val bytes: Int,
  ) : AgentAttachment

  /** Text — contents inlined as text, flagged when truncated. */
  class Text(
    override val id: Long,
    override val name: String,
    val text: String,
    val truncated: Boolean,
  ) : AgentAttachment
}
