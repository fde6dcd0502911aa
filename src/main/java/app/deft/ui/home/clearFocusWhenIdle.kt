/*
 * Clears focus and hides the soft keyboard when the home screen is idle: neither search nor agent
 * is open, and the pager sits on page 0 or search gestures are not ready yet.
 */
package app.deft.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.pager.PagerState

suspend fun clearFocusWhenIdle(
    pagerState: PagerState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchOpen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    searchGesturesReady: State<Boolean>,
) {
    // Both overlay flags must be false; page 0 alone suffices, otherwise focus is cleared only
    // while gestures are not ready.
    if (!searchOpen.value &&
        !agentOpen.value &&
        (pagerState.currentPage == 0 || !searchGesturesReady.value)
    ) {
        // force = true clears focus even when the focused child would hold onto it; a null
        // keyboard controller skips only the hide.
        focusManager.clearFocus(force = true)
        keyboard?.hide()
    }
}
