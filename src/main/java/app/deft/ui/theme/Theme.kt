/*
 * Turns the app's config into a Material theme for a Compose tree. AppDeftTheme collects the
 * config store's state and hands each config to DeftTheme(config). That overload resolves the
 * appearance and the accent, provides the config, then calls the lower-level overload. The
 * lower-level overload fits the accent, builds the colour scheme from neutral tokens and scales
 * each type step before starting MaterialTheme.
 */
package app.deft.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.deft.DeftApp
import app.deft.config.ConfigStore
import app.deft.config.DeftConfig
import app.deft.config.Palette

/**
 * Fallback for readers that have no provider above them; it is also the default argument of
 * DeftTheme(config).
 */
val LocalDeftConfig = staticCompositionLocalOf { ConfigStore.defaults() }

/** The accent pair in force, read through [DeftTheme.colors]. */
val LocalFlColors = staticCompositionLocalOf {
    // Used only where no DeftTheme provides a pair: the token default accent run through
    // Palette.fitAccent.
    Palette.fitAccent(DeftTokens.defaultAccent).let { (a, on) -> DeftColors(Color(a.toArgb()), Color(on.toArgb())) }
}

/** Root theme: observes the config store's config and applies DeftTheme. */
@Composable
fun AppDeftTheme(content: @Composable () -> Unit) {
    val app = DeftApp.instance
    // Seeded with the store's current value, so the first frame already uses the real config.
    val config by app.configStore.config.collectAsState(initial = app.configStore.config.value)
    DeftTheme(config, content)
}

@Composable
fun DeftTheme(
    config: DeftConfig = LocalDeftConfig.current,
    content: @Composable () -> Unit,
) {
    // "auto" defers to config.colors.mode; any other value is used as given.
    val appearance = if (config.theme.appearance == "auto") config.colors.mode else config.theme.appearance
    // toArgb gives an Int, which toLong sign-extends when alpha is 0x80 or more; the mask keeps
    // the low 32 bits, so 0xFF3366CC stays 0xFF3366CC rather than 0xFFFFFFFFFF3366CC.
    val accent = OklchMath.fromArgb(config.colors.accent.toArgb().toLong().and(0xFFFFFFFFL))
    CompositionLocalProvider(LocalDeftConfig provides config) {
        DeftTheme(
            accent,
            appearance,
            config.shell.typeScale,
        ) {
            ApplyDeftWindowChrome(config)
            // Unstyled content text takes onSurface, which the inner overload sets to the
            // appearance's label colour.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                content()
            }
        }
    }
}

/**
 * The Material theme for [accent] under [appearance] ("light", else dark): the neutral set of
 * that appearance, the accent fitted to its on-colour, and the type scale times [typeScale].
 */
@Composable
fun DeftTheme(
    accent: Oklch,
    appearance: String,
    typeScale: Float,
    content: @Composable () -> Unit,
) {
    val (fitted, on) = Palette.fitAccent(accent.copy(alpha = 1.0))
    val colors = DeftColors(Color(fitted.toArgb()), Color(on.toArgb()))
    val n = DeftTokens.appearance(appearance)
    // Only "light" picks the light base; "dark" and any unknown string both fall to dark.
    val base = if (appearance == "light") lightColorScheme() else darkColorScheme()
    val scheme = base.copy(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        background = Color(n.bg),
        onBackground = Color(n.label),
        surface = Color(n.bg),
        onSurface = Color(n.label),
        surfaceVariant = Color(n.bgGrouped),
        onSurfaceVariant = Color(OklchMath.composite(n.label2, n.bg)),
        surfaceContainer = Color(n.bgGrouped),
        outline = Color(OklchMath.composite(n.separator, n.bg)),
        error = Color(Palette.shiftedError(n.error, fitted.h).toArgb()),
    )
    // Size and leading scale with typeScale, but tracking does not; a 17sp step at 1.2 becomes
    // 20.4sp.
    fun style(step: TypeStep, family: FontFamily = DeftFonts.text) = TextStyle(
        fontFamily = family,
        fontSize = (step.sizeSp * typeScale).sp,
        lineHeight = (step.leadingSp * typeScale).sp,
        fontWeight = FontWeight(step.weight),
        letterSpacing = step.trackingSp.sp,
    )
    val type = Typography(
        displayLarge = style(DeftTokens.largeTitle),
        headlineLarge = style(DeftTokens.largeTitle),
        headlineMedium = style(DeftTokens.title1),
        headlineSmall = style(DeftTokens.title2),
        titleLarge = style(DeftTokens.title3),
        titleMedium = style(DeftTokens.headline),
        titleSmall = style(DeftTokens.subhead),
        bodyLarge = style(DeftTokens.body),
        bodyMedium = style(DeftTokens.callout),
        bodySmall = style(DeftTokens.footnote),
        labelLarge = style(DeftTokens.subhead),
        labelMedium = style(DeftTokens.caption),
        labelSmall = style(DeftTokens.labelMono, DeftFonts.mono),
    )
    // Provided beside MaterialTheme, so content reads the same pair that became primary and
    // onPrimary.
    CompositionLocalProvider(LocalFlColors provides colors) {
        MaterialTheme(colorScheme = scheme, typography = type, content = content)
    }
}
