package app.deft.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import app.deft.config.ColorTokens
import app.deft.config.DeftConfig

/** CSS hex for the colour (alpha dropped). */
fun Color.toCssHex(): String =
    "#%06X".format(toArgb() and 0x00FFFFFF)

/**
 * Apply [config]'s colours to the activity window: status/nav bar colours, the
 * window background, and light/dark system bar icons.
 */
fun Activity.applyDeftChrome(config: DeftConfig) {
    val bg = config.colors.background.toArgb()
    window.statusBarColor = bg
    window.navigationBarColor = bg
    window.setBackgroundDrawable(ColorDrawable(bg))
    // Any mode other than "light" (case-insensitive) is treated as dark and gets light bar icons.
    val light = config.colors.mode.equals("light", ignoreCase = true)
    val insets = WindowCompat.getInsetsController(window, window.decorView)
    insets.isAppearanceLightStatusBars = light
    insets.isAppearanceLightNavigationBars = light
}

/**
 * Paint [tokens] onto the running WebView: native surface colour plus a relink of
 * `/_deft/v1/theme.css`. Pages pick up the live change via the `deft:theme` (and
 * `fl:theme`) event.
 */
fun WebView.applyDeftTheme(tokens: ColorTokens) {
    // Shows the theme colour until the page paints.
    setBackgroundColor(tokens.background.toArgb())
    evaluateJavascript(themeCssJs(tokens), null)
}

/** The page-side script of [applyDeftTheme]. */
fun themeCssJs(tokens: ColorTokens): String {
    // The hex holds only '#' and hex digits, so it needs no escaping inside the single-quoted JS
    // string.
    val bg = tokens.background.toCssHex()
    // The timestamp query forces a stylesheet reload, and the link with id deft-theme is created
    // once and reused. The try lets the theme-color meta update run even if dispatch fails.
    return """
        (function() {
          var bg = '$bg';
          var r = Date.now();
          var href = '/_deft/v1/theme.css?r=' + r;
          document.querySelectorAll('link[href*="/_fl/v1/theme.css"]').forEach(function(l) { l.href = '/_fl/v1/theme.css?r=' + r; });
          var el = document.getElementById('deft-theme');
          if (!el) {
            el = document.createElement('link');
            el.id = 'deft-theme';
            el.rel = 'stylesheet';
            (document.head || document.documentElement).appendChild(el);
          }
          el.href = href;
          try { window.dispatchEvent(new Event('deft:theme')); window.dispatchEvent(new Event('fl:theme')); } catch (e) {}
          var meta = document.querySelector('meta[name="theme-color"]');
          if (!meta) {
            meta = document.createElement('meta');
            meta.setAttribute('name', 'theme-color');
            (document.head || document.documentElement).appendChild(meta);
          }
          meta.setAttribute('content', bg);
        })();
    """.trimIndent()
}

/** Re-style the window whenever the active config changes. */
@Composable
fun ApplyDeftWindowChrome(config: DeftConfig) {
    val view = LocalView.current
    // Runs after every successful composition, not only when config changes. A view whose context
    // is not an Activity leaves the window untouched.
    SideEffect {
        (view.context as? Activity)?.applyDeftChrome(config)
    }
}
