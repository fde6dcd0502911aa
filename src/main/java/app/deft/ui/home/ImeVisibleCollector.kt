/*
 * Copies each emitted keyboard-visibility value into a Compose state, so snapshotFlow changes can
 * drive recomposition.
 */
package app.deft.ui.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the keyboard's visibility into [imeVisible]. */
internal class ImeVisibleCollector(private val imeVisible: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        imeVisible.value = value
    }
}
