/*
 * Draws launcher items: AppIcon picks a tinted monochrome bitmap, a rounded color bitmap or a
 * circular first-letter badge, and DockSlot and AppListRow place that icon above or beside the
 * item's label. Both containers take a pair from rememberShortcutClick, chaining its first part
 * into the container's modifier and calling its second part as the first child, so the tap area
 * spans icon and text. Web items always get the letter badge, because no bitmap is read for them.
 */
package app.deft.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Renders the icon of a [Launchable].
 *
 * Monochrome app icons are tinted to the theme's foreground; full-color
 * icons are clipped to rounded corners. Items without an icon get a
 * letter badge.
 */
@Composable
fun AppIcon(item: Launchable, size: Dp, modifier: Modifier = Modifier) {
    when (item) {
        is Launchable.Native -> {
            val bitmap = item.app.icon
            when {
                // The mono case is checked before the plain bitmap case. SrcIn tinting keeps the
                // bitmap's alpha as the shape and replaces its colors with onSurface. Fit keeps
                // the whole glyph visible inside the square.
                bitmap != null && item.app.mono -> Image(
                    bitmap = bitmap,
                    contentDescription = item.label,
                    modifier = modifier.size(size),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(
                        MaterialTheme.colorScheme.onSurface,
                        BlendMode.SrcIn,
                    ),
                )
                // Color icons are cropped to fill the square and clipped with a corner radius of
                // 22% of the size. For example, 56 dp gives about 12.3 dp and 40 dp gives 8.8 dp.
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = item.label,
                    modifier = modifier
                        .size(size)
                        .clip(RoundedCornerShape(size * 0.22f)),
                    contentScale = ContentScale.Crop,
                )
                else -> letterBadge(item.label, size, modifier)
            }
        }
        is Launchable.Web -> letterBadge(item.label, size, modifier)
    }
}

/** The dock slot: icon above label, the whole column one tap target. */
@Composable
fun DockSlot(
    item: Launchable?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The item is passed even when it is null. click.first is chained before the padding, so the 2
    // dp padding lies inside the tap area.
    val click = rememberShortcutClick(item, onOpen = onOpen)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(click.first)
            .padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This is invoked before any icon or text, so whatever it emits comes first in the
        // column's content.
        click.second()
        if (item != null) {
            // This is the same 56 dp as the empty-slot box, so filled and empty slots reserve an
            // equal icon area.
            AppIcon(item, size = 56.dp)
            Text(
                text = item.label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        } else {
            // An empty slot keeps its place in the dock.
            Box(modifier = Modifier.size(56.dp))
        }
    }
}

/** A list row: icon beside the label and an optional subtitle. */
@Composable
fun AppListRow(item: Launchable, onOpen: () -> Unit) {
    // The pair is used the same way as in DockSlot. The vertical padding sits inside the click
    // area, which makes each row's tap target taller than its content.
    val click = rememberShortcutClick(item, onOpen = onOpen)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(click.first)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        click.second()
        AppIcon(item, size = 40.dp)
        // weight(1f) gives the text column the width left after the 40 dp icon and 12 dp gap. This
        // lets one-line labels end in an ellipsis instead of overflowing the row.
        Column(
            modifier = Modifier.padding(start = 12.dp).weight(1f),
        ) {
            Text(
                text = item.label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Second line, shown only when the item has a subtitle.
            item.subtitle?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The badge is a circle filled with surfaceVariant, showing only the label's first character. An
 * empty label gives an empty circle, because take(1) returns an empty string.
 */
@Composable
private fun letterBadge(label: String, size: Dp, modifier: Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Kotlin's uppercase() is locale-invariant, so a lowercase first letter such as "m" shows
        // as "M" whatever the device locale.
        Text(
            text = label.take(1).uppercase(),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
