/*
 * Animates a lazy list to its last agent line.
 */
package app.deft.ui.agent

import androidx.compose.foundation.lazy.LazyListState

import app.deft.agent.AgentLine

internal suspend fun scrollToLastLine(
    lines: List<AgentLine>,
    listState: LazyListState,
) {
    // Skipped when empty, as lastIndex is -1.
    if (lines.isNotEmpty()) {
        listState.animateScrollToItem(lines.lastIndex)
    }
}
