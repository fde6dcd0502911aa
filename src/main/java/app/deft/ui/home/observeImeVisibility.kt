/*
 * Mirrors whether the soft keyboard is showing into imeVisible, suspending and collecting until
 * the calling coroutine is cancelled.
 */
package app.deft.ui.home

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun observeImeVisibility(
    imeInsets: WindowInsets,
    density: Density,
    imeVisible: MutableState<Boolean>,
) {
    // Any bottom inset above 0 px counts as open; distinctUntilChanged writes only when that
    // answer flips.
    snapshotFlow { imeInsets.getBottom(density) > 0 }
        .distinctUntilChanged()
        .collect { isOpen ->
            imeVisible.value = isOpen
        }
}
