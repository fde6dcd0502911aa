/*
 * Draws a search overlay with a text field on top and, below it, either nothing, a "No apps found"
 * note, or a lazy list of matches ending in a dismiss spacer. The caller owns the query, the
 * results and the open progress, and the overlay reports edits, opens, dismissals and pull drags
 * back through callbacks. Focus and the keyboard follow imeWanted. The list's bottom padding
 * follows the IME inset only while the query is non-empty. filterLaunchables builds a list of the
 * shape the overlay takes as results from separate web and native target lists.
 */
package app.deft.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.deft.ui.theme.LocalDeftConfig

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Apps search overlay launcher.
 *
 * @param progress Open/close progress, 0 (collapsed) to 1 (the full overlay). Read in a
 * graphics layer so the reveal runs without recomposition.
 * @param interactive Whether the content takes touches. When false the content is moved off-screen.
 * @param onOpen Called with the result the user opens.
 * @param onDismiss Called to dismiss the overlay.
 */
@Composable
fun AppSearchOverlay(
    progress: () -> Float,
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<Launchable>,
    imeWanted: Boolean,
    interactive: Boolean,
    onOpen: (Launchable) -> Unit,
    onDismiss: () -> Unit,
    onPullDelta: (Float) -> Unit,
    onPullEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val listState = rememberLazyListState()
    // Bottom content padding for the result list. It is zero while the query is empty and
    // otherwise tracks the keyboard height, so the last rows can scroll above the keyboard.
    var resultsBottom by remember { mutableStateOf(0.dp) }

    // Every new query scrolls back to the first item, so a changed filter never opens partway down
    // the list.
    LaunchedEffect(query) {
        listState.scrollToItem(0)
    }

    // Keyed on emptiness rather than on the query, so the inset collector starts once when typing
    // begins and is cancelled when the field is cleared, not restarted on each keystroke.
    LaunchedEffect(query.isEmpty()) {
        if (query.isEmpty()) {
            resultsBottom = 0.dp
            return@LaunchedEffect
        }

        // Reads the IME bottom inset in pixels, converts it to dp and re-emits whenever the
        // snapshot value changes. distinctUntilChanged skips repeats, so resultsBottom is written
        // only on real changes.
        snapshotFlow {
            with(density) { ime.getBottom(this).toDp() }
        }
            .distinctUntilChanged()
            .collect { resultsBottom = it }
    }

    // Requests focus and the keyboard again after the next frame.
    LaunchedEffect(imeWanted) {
        // runCatching keeps a throw from requestFocus, for example while the field is not yet
        // attached, from ending the effect before the keyboard calls run.
        if (imeWanted) {
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
            withFrameNanos { }
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        } else {
            // force = true clears focus even from a node that would otherwise keep it, before the
            // keyboard is hidden.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }

    val center = LocalDeftConfig.current.shell.searchCenter
    // When not interactive, the content is shifted 100000 px upward out of view instead of being
    // removed, so its composition and list state stay alive.
    val contentModifier = modifier
        .offset { if (interactive) IntOffset.Zero else IntOffset(0, -100000) }
        .fillMaxSize()
        .statusBarsPadding()
        .graphicsLayer {
            // Progress is clamped so overshoot never goes past full size. At p = 0 the content
            // sits 80 px up at 0.92 scale and is invisible. At p = 0.5 it is 40 px up, scaled to
            // 0.96, at half alpha. At p = 1 it is in place at full size and opaque.
            val p = progress().coerceIn(0f, 1f)
            translationY = (1 - p) * -80f
            scaleX = 0.92f + 0.08f * p
            scaleY = 0.92f + 0.08f * p
            alpha = p
        }
        .padding(horizontal = 16.dp, vertical = 12.dp)

    Column(
        modifier = contentModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (center) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // canFocus follows imeWanted, so the field can take focus only while the keyboard is
        // wanted. The Search action just hides the keyboard and opens nothing.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = (if (center) Modifier.widthIn(max = 560.dp) else Modifier)
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusProperties { canFocus = imeWanted },
            placeholder = { Text("Search") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
            shape = RoundedCornerShape(28.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                cursorColor = MaterialTheme.colorScheme.onSurface,
            ),
        )

        // Fills the height left under the field and carries the empty-area gesture, so drags and
        // taps there are handled even when no list is shown.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .searchEmptyGesture(touchSlop, onDismiss, onPullDelta, onPullEnd),
            contentAlignment = Alignment.TopStart,
        ) {
            // A query of only spaces shows nothing, matching filterLaunchables, which trims before
            // testing for emptiness.
            if (query.isBlank()) return@Box

            if (results.isEmpty()) {
                Text(
                    text = "No apps found",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
                return@Box
            }

            val listContentPadding = PaddingValues(bottom = resultsBottom)

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 12.dp),
                state = listState,
                contentPadding = listContentPadding,
            ) {
                // Each item is keyed by its target's key, so rows keep their identity as the
                // filter changes. One dismiss-space item follows the last result.
                items(
                    count = results.size,
                    key = { index -> results[index].key },
                ) { index -> AppSearchResult(results, index, onOpen) }
                item(key = "dismiss-space") {
                    AppSearchDismissSpace(onDismiss)
                }
            }
        }
    }
}

/**
 * pointerInput is keyed only on touchSlop, and awaitEachGesture runs awaitSearchEmptyGesture once
 * per new gesture, starting again after each one ends.
 */
private fun Modifier.searchEmptyGesture(
    touchSlop: Float,
    onDismiss: () -> Unit,
    onPullDelta: (Float) -> Unit,
    onPullEnd: () -> Unit,
): Modifier = pointerInput(touchSlop) {
    awaitEachGesture {
        awaitSearchEmptyGesture(
            touchSlop = touchSlop,
            onDismiss = onDismiss,
            onPullDelta = onPullDelta,
            onPullEnd = onPullEnd,
        )
    }
}

/** Filters launchable targets by case-insensitive substring of label or subtitle. Blank query returns no results. */
fun filterLaunchables(
    query: String,
    web: List<Launchable.Web>,
    native: List<Launchable.Native>,
): List<Launchable> {
    // For example, "  Maps " becomes "maps". A query that is empty after trimming returns an empty
    // list before any target is checked.
    val normalized = query.trim().lowercase()
    if (normalized.isEmpty()) return emptyList()

    // Web targets come before native ones, each in input order. A target with a null subtitle can
    // match on its label alone.
    return (web + native).filter { target ->
        val label = target.label.lowercase()
        val subtitle = target.subtitle?.lowercase()
        label.contains(normalized) || (subtitle != null && subtitle.contains(normalized))
    }
}
