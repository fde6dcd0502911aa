/*
 * Resolves theme settings into a Resolved palette and renders it as Compose colors or as a CSS
 * custom-property sheet. resolve picks the raw accent from the setting or from a wallpaper hex,
 * fits it for contrast against white or black, and collapses the appearance into "light" or
 * "dark". css, colors and publish all read only that Resolved value. cssNeutral, cssStatus and
 * materialLines each supply part of the sheet. wallpaperAccent produces the hex string that
 * resolve accepts as wallpaper, and publish is the only step that writes shared state
 * (DeftRuntimeTheme.sheet).
 */
package app.deft.config

import android.content.Context
import android.os.Build
import androidx.compose.ui.graphics.Color
import app.deft.device.DeviceTier
import app.deft.ui.theme.DeftTokens
import app.deft.ui.theme.Neutrals
import app.deft.ui.theme.Oklch
import app.deft.ui.theme.OklchMath
import app.deft.webview.DeftRuntimeTheme
import kotlin.math.abs

/**
 * Resolves theme settings into a fitted accent and on-accent color, and emits
 * the matching CSS token sheet for the WebView.
 */
object Palette {

    /**
     * fitAccent accepts the first accent/on-accent pair whose contrast is at least this ratio.
     */
    const val MIN_ON_ACCENT_CONTRAST = 4.5
    private const val ERROR_HUE_GAP = 30.0

    data class Resolved(
        val settings: ThemeSettings,
        val effective: String, // "light" | "dark" — appearance "auto" collapsed against the system
        val accent: Oklch,     // may differ from settings.accent when fitted
        val onAccent: Oklch,
        val tier: DeviceTier = DeviceTier.MID,
    ) {
        /** LOW tier or reduce-transparency: no blur and the reduced bar alpha. */
        val opaqueMaterial: Boolean
            get() = tier == DeviceTier.LOW || settings.reduceTransparency
    }

    /** systemDark decides every appearance other than "light" and "dark". */
    fun resolve(
        settings: ThemeSettings,
        wallpaper: String?,
        systemDark: Boolean,
        tier: DeviceTier = DeviceTier.MID,
    ): Resolved {
        // A null or unparsable wallpaper hex falls back to the default accent, as does an
        // unparsable accent setting.
        val raw = if (settings.accent == "wallpaper") {
            wallpaper?.let { OklchMath.parse(it) } ?: DeftTokens.defaultAccent
        } else {
            OklchMath.parse(settings.accent) ?: DeftTokens.defaultAccent
        }
        // Alpha is forced to 1.0 before fitting, so the fitted accent is always opaque.
        val (accent, onAccent) = fitAccent(raw.copy(alpha = 1.0))
        // "auto" and any unrecognised string both follow systemDark.
        val effective = when (settings.appearance) {
            "light", "dark" -> settings.appearance
            else -> if (systemDark) "dark" else "light"
        }
        return Resolved(settings, effective, accent, onAccent, tier)
    }

    /**
     * Steps L by 0.01 until the better-contrast pick reaches 4.5:1 (at most
     * 100 steps).
     */
    fun fitAccent(accent: Oklch): Pair<Oklch, Oklch> {
        // Each pass re-picks the on-color, because nudging L can change which of white or black
        // contrasts better.
        var a = accent
        repeat(100) {
            val on = pickOn(a)
            if (OklchMath.contrast(on.toArgb(), a.toArgb()) >= MIN_ON_ACCENT_CONTRAST) return a to on
            // With a light pick (L above 0.5) the accent darkens by 0.01; otherwise it lightens.
            // For example, L 0.70 with a black pick becomes 0.71. The coerceIn clamp means that at
            // 0.0 or 1.0 further steps leave L unchanged.
            a = a.copy(l = (a.l + if (on.l > 0.5) -0.01 else 0.01).coerceIn(0.0, 1.0))
        }
        // After 100 failed steps, the last accent is returned even if it is still below the ratio.
        return a to pickOn(a)
    }

    private fun pickOn(accent: Oklch): Oklch {
        val aArgb = accent.toArgb()
        val white = OklchMath.contrast(Oklch.WHITE.toArgb(), aArgb)
        val black = OklchMath.contrast(Oklch.BLACK.toArgb(), aArgb)
        // On a tie, white is chosen.
        return if (white >= black) Oklch.WHITE else Oklch.BLACK
    }

    /**
     * Moves the error hue to 30° off the accent hue when the two are closer
     * than that on the shortest arc.
     */
    fun shiftedError(error: Oklch, accentHue: Double): Oklch {
        // Kotlin's % keeps the sign of the dividend, so dh can be negative here. The two checks
        // below fold it into the range -180..180.
        var dh = error.h - accentHue
        dh %= 360.0
        if (dh > 180.0) dh -= 360.0
        if (dh < -180.0) dh += 360.0
        // Example with accent 350 and error 10: dh is -340, which folds to 20. Since abs(20) is
        // under 30, the error hue is pushed.
        if (abs(dh) >= ERROR_HUE_GAP) return error
        // A dh of exactly 0 pushes in the positive direction. In the example above, the result is
        // (350 + 30) folded to 20.
        val push = if (dh >= 0.0) ERROR_HUE_GAP else -ERROR_HUE_GAP
        // The double modulo keeps the new hue in [0, 360) even when accentHue + push is negative.
        return error.copy(h = ((accentHue + push) % 360.0 + 360.0) % 360.0)
    }

    /**
     * Generates the theme token sheet: neutrals as light-dark() under appearance
     * "auto", hex values otherwise, plus material lines and daisyUI shim aliases.
     */
    fun css(r: Resolved): String {
        val n = r.settings
        // Under "auto" the root advertises both schemes, because the neutral values are
        // light-dark() pairs.
        val scheme = when {
            n.appearance == "auto" -> "light dark"
            r.effective == "light" -> "light"
            else -> "dark"
        }
        val decls = buildList {
            add("--deft-appearance: ${n.appearance};")
            add("--deft-accent: ${r.accent.css()};")
            add("--deft-on-accent: ${r.onAccent.css()};")
            add("--deft-bg: ${cssNeutral(n.appearance, r) { it.bg }};")
            add("--deft-bg-grouped: ${cssNeutral(n.appearance, r) { it.bgGrouped }};")
            add("--deft-bg-elevated: ${cssNeutral(n.appearance, r) { it.bgElevated }};")
            add("--deft-label: ${cssNeutral(n.appearance, r) { it.label }};")
            add("--deft-label-2: ${cssNeutral(n.appearance, r) { it.label2 }};")
            add("--deft-label-3: ${cssNeutral(n.appearance, r) { it.label3 }};")
            add("--deft-label-4: ${cssNeutral(n.appearance, r) { it.label4 }};")
            add("--deft-fill: ${cssNeutral(n.appearance, r) { it.fill }};")
            add("--deft-fill-2: ${cssNeutral(n.appearance, r) { it.fill2 }};")
            add("--deft-fill-3: ${cssNeutral(n.appearance, r) { it.fill3 }};")
            add("--deft-fill-4: ${cssNeutral(n.appearance, r) { it.fill4 }};")
            add("--deft-separator: ${cssNeutral(n.appearance, r) { it.separator }};")
            // Error, warning and success all go through cssStatus, so all three are hue-shifted
            // off the accent. Info stays an unshifted neutral hex.
            add("--deft-error: ${cssStatus(n.appearance, r) { it.error }};")
            add("--deft-warning: ${cssStatus(n.appearance, r) { it.warning }};")
            add("--deft-success: ${cssStatus(n.appearance, r) { it.success }};")
            add("--deft-info: ${cssNeutral(n.appearance, r) { it.info }};")
            add("--deft-tier: ${r.tier.cssName};")
            // Material lines sit between the tier and the border declarations.
            addAll(materialLines(r))
            add("--deft-border: 1px;")
            add("--deft-density: 1;")
            add("--deft-radius-box: var(--deft-radius-lg);")
            add("--deft-radius-field: var(--deft-radius-md);")
            add("--deft-radius-selector: 999px;")
            // daisyUI theme shim — aliases only, no hex.
            add("--deft-color-base-100: var(--deft-bg);")
            add("--deft-color-base-200: var(--deft-bg-grouped);")
            add("--deft-color-base-300: var(--deft-bg-elevated);")
            add("--deft-color-base-content: var(--deft-label);")
            add("--deft-color-primary: var(--deft-accent);")
            add("--deft-color-primary-content: var(--deft-on-accent);")
            add("--deft-color-secondary: var(--deft-label-2);")
            add("--deft-color-secondary-content: var(--deft-bg);")
            add("--deft-color-accent: var(--deft-label-2);")
            add("--deft-color-accent-content: var(--deft-bg);")
            add("--deft-color-neutral: var(--deft-label-2);")
            add("--deft-color-neutral-content: var(--deft-bg);")
            add("--deft-color-info: var(--deft-info);")
            add("--deft-color-info-content: var(--deft-bg);")
            add("--deft-color-success: var(--deft-success);")
            add("--deft-color-success-content: var(--deft-bg);")
            add("--deft-color-warning: var(--deft-warning);")
            add("--deft-color-warning-content: var(--deft-bg);")
            add("--deft-color-error: var(--deft-error);")
            add("--deft-color-error-content: var(--deft-bg);")
            // Short aliases.
            add("--deft-fg: var(--deft-label);")
            add("--deft-surface: var(--deft-bg-grouped);")
            add("--deft-muted: var(--deft-label-2);")
            add("--deft-red: var(--deft-error);")
        }
        // The [data-theme] rules let an element pin light or dark over the root color-scheme. A
        // trailing newline is appended.
        return """
            @layer deft.theme {
              :root, [data-theme] {
                color-scheme: $scheme;
            ${decls.joinToString("\n") { "    $it" }}
              }
              [data-theme="light"] { color-scheme: light; }
              [data-theme="dark"] { color-scheme: dark; }
            }
        """.trimIndent() + "\n"
    }

    /** Status colors, hue-shifted off the fitted accent. */
    private fun cssStatus(
        appearance: String,
        r: Resolved,
        pick: (Neutrals) -> Oklch,
    ): String {
        // The shift uses the fitted accent's hue, not the hue of the raw setting.
        fun shifted(n: Neutrals) = shiftedError(pick(n), r.accent.h).css()
        return if (appearance == "auto") {
            "light-dark(${shifted(DeftTokens.appearanceLight)}, " +
                "${shifted(DeftTokens.appearanceDark)})"
        } else shifted(DeftTokens.appearance(r.effective))
    }

    /** Bar material: background mix percentage and backdrop blur. */
    private fun materialLines(r: Resolved): List<String> {
        // Opaque material uses the reduced bar alpha and no blur.
        val alpha = if (r.opaqueMaterial) DeftTokens.barAlphaReduced else DeftTokens.barAlpha
        // The alpha becomes a whole percentage for color-mix; for example, 0.72 gives 72.
        val pct = Math.round(100f * alpha)
        // blurDp is truncated to whole pixels.
        val blur = if (r.opaqueMaterial) "none" else
            "blur(${DeftTokens.blurDp.toInt()}px) " + "saturate(${DeftTokens.blurSaturate})"
        return listOf(
            "--deft-material-bar: color-mix(in oklch, var(--deft-bg-elevated) $pct%, transparent);",
            "--deft-material-blur: $blur;",
        )
    }

    /**
     * auto → light-dark() of the light and dark neutral sets; a pinned
     * appearance → hex from the effective set.
     */
    private fun cssNeutral(appearance: String, r: Resolved, pick: (Neutrals) -> Long): String =
        if (appearance == "auto") {
            "light-dark(${hex(pick(DeftTokens.appearanceLight))}, " +
                "${hex(pick(DeftTokens.appearanceDark))})"
        } else hex(pick(DeftTokens.appearance(r.effective)))

    /** Compose color view of the resolved palette. */
    fun colors(r: Resolved): ColorTokens {
        // Unlike css, only the effective neutral set is used here, with no light/dark pair.
        val n = DeftTokens.appearance(r.effective)
        return ColorTokens(
            mode = if (r.effective == "light") "light" else "dark",
            background = Color(n.bg),
            surface = Color(n.bgGrouped),
            foreground = Color(n.label),
            muted = Color(OklchMath.composite(n.label2, n.bg)),
            accent = Color(r.accent.toArgb()),
            red = Color(shiftedError(n.error, r.accent.h).toArgb()),
        )
    }

    /** Publishes the sheet to the runtime theme. */
    fun publish(r: Resolved) { DeftRuntimeTheme.sheet = css(r) }

    /**
     * The system accent1 color as hex, for accent "wallpaper"; null below
     * API 31 or when the resource is missing.
     */
    fun wallpaperAccent(context: Context, dark: Boolean): String? {
        // The system accent palette resources are only read on API 31 (S) and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // Dark mode reads the 200 shade and light mode the 600 shade. getIdentifier returns 0 when
        // the name is not found.
        val id = context.resources.getIdentifier(
            if (dark) "system_accent1_200" else "system_accent1_600",
            "color",
            "android",
        )
        if (id == 0) return null
        // The alpha byte is masked off, so the result is always six hex digits.
        return "#%06X".format(context.getColor(id) and 0xFFFFFF)
    }

    fun hex(argb: Long): String {
        // argb holds 0xAARRGGBB in its low 32 bits.
        val a = (argb shr 24) and 0xFF
        val rgb = argb and 0xFFFFFF
        // Opaque colors give #RRGGBB. Otherwise the alpha is appended last, as in CSS #RRGGBBAA;
        // for example, 0x80FF0000 gives "#FF000080".
        return if (a == 0xFFL) "#%06X".format(rgb) else "#%06X%02X".format(rgb, a)
    }
}
