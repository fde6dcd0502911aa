package app.deft.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import app.deft.ui.theme.LocalDeftConfig

/**
 * The two bottom elements of the home stack:
 *
 *  1. A glassy recents row — a translucent rounded panel holding one slot per
 *     configured recent.
 *  2. A harness bar — a tappable input pill plus a circular mic button, both drawn
 *     with the same shadow and hairline chrome.
 *
 * [items] maps onto shell `recentsCount` slots; slots past the end of [items] get a
 * null item.
 */
@Composable
fun RecentsDock(
    items: List<Launchable>,
    onOpen: (Launchable) -> Unit,
    modifier: Modifier = Modifier,
) {
    val config = LocalDeftConfig.current
    val shell = config.shell
    // Slot count comes only from recentsCount, not from items: with recentsCount 5 and three
    // items, the last two slots are null, and extra items are dropped. A count of 0 gives an empty
    // dock, and List throws on a negative size.
    val slots = List(shell.recentsCount) { items.getOrNull(it) }
    val dockShape = RoundedCornerShape(shell.dockRadius.dp)
    val fill = glassFill(MaterialTheme.colorScheme.surface, shell.dockAlpha, config.opaqueMaterial)

    // Order matters: the first paddings are margin outside the glass panel, and the last padding
    // insets the slots inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(top = 20.dp, bottom = 10.dp)
            .glassDock(dockShape, fill)
            // Even breathing room around the icons so they never look crammed against
            // the dock's edges.
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        for (slot in slots) {
            // Each slot takes an equal weighted share, so null slots keep their width and filled
            // icons stay in fixed positions. The click lambda is rebuilt only when slot or onOpen
            // changes, and a null slot's tap does nothing.
            DockSlot(
                item = slot,
                onOpen = remember(slot, onOpen) { { if (slot != null) onOpen(slot) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The harness "ask" bar: a tappable input pill that calls [onAsk] and a mic button
 * that calls [onMic].
 */
@Composable
fun HarnessBar(
    onAsk: () -> Unit,
    onMic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val config = LocalDeftConfig.current
    // Uses the dock's alpha and opaque flag, so the bar and the recents panel share one
    // translucency.
    val fill = glassFill(scheme.surface, config.shell.dockAlpha, config.opaqueMaterial)
    // Both controls draw the same soft shadow + crisp hairline so they read as one
    // floating tool tray of a single height.
    val outline = scheme.onSurface.copy(alpha = 0.22f)
    // RoundedCornerShape(50) is a percentage, giving the pill fully round ends at any width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Input pill — fills remaining width, hugs its 52dp height.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(52.dp)
                .harnessChrome(RoundedCornerShape(50), fill, outline)
                .clickable(onClick = onAsk)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Ask AI...",
                color = scheme.onSurface.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Mic — its own floating circle of identical height, the same chrome.
        Box(
            modifier = Modifier
                .size(52.dp)
                .harnessChrome(CircleShape, fill, outline)
                .clickable(onClick = onMic),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Mic,
                contentDescription = "Dictate",
                modifier = Modifier.size(24.dp),
                tint = scheme.onSurface,
            )
        }
    }
}

/** Shadow + crisp hairline shared by the harness controls so they read as floating chrome. */
private fun Modifier.harnessChrome(
    shape: Shape,
    fill: Color,
    outline: Color,
): Modifier = this
    .shadow(elevation = 10.dp, shape = shape)
    .clip(shape)
    .background(fill)
    .border(1.dp, outline, shape)

/**
 * Panel fill: the theme surface at the dock opacity (kept within 0.2..1.0), or at a
 * fixed 0.92 alpha when [opaque] is set.
 */
private fun glassFill(surface: Color, dockAlpha: Float, opaque: Boolean): Color {
    // Example: dockAlpha 0.05 gives 0.2 and 1.4 gives 1.0, so the glass never fully vanishes; when
    // opaque is set, dockAlpha is ignored.
    return surface.copy(alpha = if (opaque) 0.92f else dockAlpha.coerceIn(0.2f, 1.0f))
}

/** Translucent glass chrome: clipped fill with a faint white hairline. */
private fun Modifier.glassDock(shape: Shape, fill: Color): Modifier = this
    .clip(shape)
    .background(fill)
    .border(0.5.dp, Color.White.copy(alpha = 0.18f), shape)
