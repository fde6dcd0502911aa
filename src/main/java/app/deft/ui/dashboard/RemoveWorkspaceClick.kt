/*
 * Click handler that puts a workspace row into a shared Compose state for later handling.
 */
package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState
import app.deft.data.WebAppEntity

/** Marks the row as pending removal. */
internal class RemoveWorkspaceClick(
  private val row: WebAppEntity?,
  private val removeWorkspace: MutableState<WebAppEntity?>,
) : () -> Unit {
  override fun invoke() {
          // A null row leaves the state unchanged, so any earlier pending value stays.
          row?.let { removeWorkspace.value = it }
        }
}
