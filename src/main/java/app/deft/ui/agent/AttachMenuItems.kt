/*
 * Builds the attach dropdown's contents as a composable function object that takes a ColumnScope,
 * so it can be passed wherever menu content is expected. The three launchers are created by the
 * caller, and each picked result goes to that launcher's own callback rather than back through
 * this class. The only state it writes is the shared attachMenu flag, which the caller reads to
 * show or hide the menu.
 */
package app.deft.ui.agent

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

/**
 * Attach menu entries: an image picker (single or multiple, depending on the remaining room)
 * and a picker for any other file. Each entry closes the menu before launching its picker.
 */
internal class AttachMenuItems(private val attachRoom: Int, private val pickOne: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val imagesOnly: PickVisualMediaRequest, private val pickMany: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>, private val pickFiles: ManagedActivityResultLauncher<Array<out String>, List<@JvmSuppressWildcards Uri>>, private val attachMenu: MutableState<Boolean>) :
    @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only an attachRoom of exactly 1 uses the single-image launcher, which yields one
        // nullable Uri. Any other value, for example 3, uses the multi-image launcher, which
        // yields a list. Both receive the same imagesOnly request.
        DropdownMenuItem(
            text = {
                Text(
                    "Image",
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            onClick = {
                attachMenu.value = false
                if (attachRoom == 1) pickOne.launch(imagesOnly) else pickMany.launch(imagesOnly)
            },
            leadingIcon = { DeftIcon(DeftIcons.ImageHistory, null) },
        )
        DropdownMenuItem(
            text = {
                Text(
                    "Other",
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            onClick = {
                attachMenu.value = false
                pickFiles.launch(arrayOf("*/*"))
            },
            leadingIcon = { DeftIcon(DeftIcons.Document, null) },
        )
    }
}
