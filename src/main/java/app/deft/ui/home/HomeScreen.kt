package app.deft.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.deft.config.ColorTokens

/**
 * The default home experience.
 */
@Composable
fun HomeScreen(
  recents: List<Launchable>,
  onOpen: (Launchable) -> Unit,
  onAskAi: () -> Unit,
  onDictate: () -> Unit,
  canvas: HomeCanvasStore,
  canvasRevision: Int,
  tokens: ColorTokens,
  chromeModifier: Modifier = Modifier,
  modifier: Modifier = Modifier,
  peekEnabled: Boolean = true,
  // Passed to HomeCanvas as its paused state. Default off.
  canvasPaused: Boolean = false,
  // Passed to HomeCanvas as its visibility state.
  canvasVisible: Boolean = true,
  // Shade-peek callbacks forwarded to HomeCanvas. Defaults make
  // peeks no-op.
  onPeekDelta: (Float) -> Unit = {},
  onPeekEnd: () -> Unit = {},
  onPeekCancel: () -> Unit = {},
) {
  // Collected as state so a new placed-widget list recomposes this screen and recomputes the
  // deduplicated app set below. An empty list yields an empty set.
  val placed by canvas.placedWidgets.collectAsState()
  Box(
    modifier = modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart,
  ) {
    // Box draws children in declaration order, so the canvas sits beneath the chrome column and
    // must stay first. It fills the whole box, behind the navigation bars, while only the column
    // gets their padding.
    HomeCanvas(
      store = canvas,
      revision = canvasRevision,
      tokens = tokens,
      modifier = Modifier.fillMaxSize(),
      peekEnabled = peekEnabled,
      paused = canvasPaused,
      visible = canvasVisible,
      onPeekDelta = onPeekDelta,
      onPeekEnd = onPeekEnd,
      onPeekCancel = onPeekCancel,
    )

    // Bottom-anchored column packs widget row, recents dock, and
    // harness bar against the bottom edge of the screen, above the
    // navigation bars.
    Column(
      modifier = chromeModifier
        .fillMaxWidth()
        .align(Alignment.BottomCenter)
        .navigationBarsPadding(),
      verticalArrangement = Arrangement.Bottom,
      horizontalAlignment = Alignment.Start,
    ) {
      // One entry per distinct app among the placed widgets.
      val linkApps = placed.mapTo(mutableSetOf()) { it.app }
      // Declaration order sets the stacking from top to bottom: widget row, then dock, then bar.
      WidgetRow(
        hiddenApps = linkApps,
        modifier = Modifier.fillMaxWidth(),
      )
      RecentsDock(
        items = recents,
        onOpen = onOpen,
        modifier = Modifier.fillMaxWidth(),
      )
      // Declared last, so the harness bar is always the lowest item, directly above the navigation
      // bars.
      HarnessBar(
        onAsk = onAskAi,
        onMic = onDictate,
        modifier = Modifier.fillMaxWidth(),
      )
    }
  }
}
