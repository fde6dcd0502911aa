/*
 * Animates the home pager back to its first page.
 */
package app.deft.ui.home

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the scroll animation ends or is cancelled.
 */
suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
