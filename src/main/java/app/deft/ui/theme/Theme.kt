package app.deft.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.toArgb

import app.deft.DeftApp
import app.deft.config.ConfigStore
import app.deft.config.DeftConfig

val LocalDeftConfig = staticCompositionLocalOf { ConfigStore.defaults() }

/** Root theme: observes the config store's config and applies DeftTheme. */
@Composable
fun AppDeftTheme(content: @Composable () -> Unit) {
    val app = DeftApp.instance
    // Seeding with the current value makes the first frame use the live config.
    val config by app.configStore.config.collectAsState(initial = app.configStore.config.value)
    DeftTheme(config, content)
}

@Composable
fun DeftTheme(
    config: DeftConfig = LocalDeftConfig.current,
    content: @Composable () -> Unit,
) {
    // "auto" defers to the mode stored in the colour settings.
    val appearance = if (config.theme.appearance == "auto") config.colors.mode else config.theme.appearance
    // toArgb gives a signed Int; the mask undoes sign extension, so opaque white (-1) becomes
    // 0xFFFFFFFF rather than a negative Long.
    val accent = OklchMath.fromArgb(config.colors.accent.toArgb().toLong().and(0xFFFFFFFFL))
    CompositionLocalProvider(LocalDeftConfig provides config) {
        DeftTheme(
            accent,
            appearance,
            config.shell.typeScale,
        ) {
            ApplyDeftWindowChrome(config)
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                content()
            }
        }
    }
}
