package app.deft.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.deft.ui.host.WebViewHostActivity
import app.deft.widgets.WidgetStore

/**
 * A horizontal strip of the widget cards held by [app.deft.widgets.WidgetStore].
 *
 * [hiddenApps] filters out cards whose owning web app id is in the set.
 *
 * The whole row is omitted when no widget survives the filter, so it never reserves space it
 * doesn't use.
 */
@Composable
fun WidgetRow(hiddenApps: Set<String> = emptySet(), modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Collecting the store's flow recomposes the row whenever its cards change, and the filter
    // below is reapplied each time.
    val all by WidgetStore.get(context).cards.collectAsState()
    val cards = all.filter { it.webAppId !in hiddenApps }
    if (cards.isEmpty()) return

    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key joins web app id and card id, so two apps reusing a card id stay distinct, e.g.
        // "mail/1" and "news/1". Duplicate keys make LazyRow throw, so this pair must be unique.
        items(cards, key = { "${it.webAppId}/${it.id}" }) { card ->
            val colors = card.palette.colors(LocalTheme.current)
            // A fixed 168×72 dp box gives every card the same footprint, whatever its text.
            Box(modifier = Modifier.size(168.dp, 72.dp)) {
                WidgetCardView(
                    webAppId = card.webAppId,
                    title = card.title,
                    subtitle = card.subtitle,
                    glyph = card.glyph,
                    colors = colors,
                    onClick = { context.startActivity(WebViewHostActivity.intent(context, card.webAppId, card.url)) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
