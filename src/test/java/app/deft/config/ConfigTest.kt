package app.deft.config

import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.device.DeviceTier
import app.deft.ui.theme.DeftTokens
import app.deft.ui.theme.Oklch
import app.deft.ui.theme.OklchMath
import app.deft.webview.DeftRuntimeTheme
import app.deft.workspace.DeftPaths
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The config tree DeftApp seeds from assets/config and the palette it resolves. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val app = ApplicationProvider.getApplicationContext<DeftApp>()
    private val store get() = app.configStore

    @Test
    fun shippedFilesLoadToTheCodeDefaults() {
        val c = store.config.value
        val d = ConfigStore.defaults()
        assertEquals(listOf("agent.toml", "home.toml", "limits.toml", "shell.toml", "theme.toml"), store.listFiles())
        assertEquals(d.shell, c.shell)
        assertEquals(d.home, c.home)
        assertEquals(d.agent, c.agent)
        assertEquals(d.theme, c.theme)
        assertEquals(DeftPaths.defaultLimits(), c.limits)
        assertEquals(c.limits, DeftPaths.active)
    }

    @Test
    fun editsAreClampedPublishedAndResettable() {
        store.write("limits.toml", "max_text_bytes = 1\nmax_files = 9999 # too many\n")
        val limits = store.config.value.limits
        assertEquals(512 * 1024L, limits.maxTextBytes)
        assertEquals(1024, limits.maxFiles)
        assertEquals(limits, DeftPaths.active)
        store.write("shell.toml", "type_scale = 3\nrecents_count = 0\nwallpaper = \"#abc\"")
        val shell = store.config.value.shell
        assertEquals(1.4f, shell.typeScale)
        assertEquals(1, shell.recentsCount)
        assertEquals(parseColor("#aabbcc", shell.wallpaper), shell.wallpaper)

        store.reset("limits.toml")
        assertEquals(DeftPaths.defaultLimits(), store.config.value.limits)
        assertEquals(app.assets.open("config/limits.toml").readBytes().decodeToString(), store.read("limits.toml"))
        assertThrows(IllegalArgumentException::class.java) { store.write("../x.toml", "") }
        assertThrows(IllegalArgumentException::class.java) { store.reset("nope.toml") }
    }

    @Test
    fun themeChoiceResolvesToAFittedPaletteAndSheet() {
        store.setTheme("violet", "light")
        val c = store.config.value
        assertEquals("#bd93f9", c.theme.accent)
        assertEquals("light", c.colors.mode)
        assertTrue(DeftRuntimeTheme.css().contains("--deft-appearance: light;"))
        assertThrows(IllegalArgumentException::class.java) { store.setTheme("ember", "sepia") }

        // A legacy theme is migrated once, and its files are kept aside.
        File(store.root, "theme.toml").delete()
        File(store.root, "theme.name").writeText("nord")
        store.start()
        assertEquals("#88c0d0", store.config.value.theme.accent)
        assertEquals("dark", store.config.value.theme.appearance)
        assertTrue(File(store.root, "theme.name.legacy").isFile)
    }

    @Test
    fun paletteKeepsContrastAndStatusHues() {
        // Whatever the accent, it is stepped until its on-colour reaches 4.5:1.
        for (l in listOf(0.3, 0.55, 0.62, 0.7, 0.95)) {
            val (accent, on) = Palette.fitAccent(Oklch(l, 0.2, 40.0))
            assertTrue(OklchMath.contrast(on.toArgb(), accent.toArgb()) >= Palette.MIN_ON_ACCENT_CONTRAST)
        }
        // Auto follows the system; the sheet pairs both neutral sets.
        val auto = Palette.resolve(ThemeSettings(appearance = "auto"), null, systemDark = true, tier = DeviceTier.LOW)
        assertEquals("dark", auto.effective)
        assertTrue(auto.opaqueMaterial)
        val css = Palette.css(auto)
        assertTrue(css.contains("color-scheme: light dark;"))
        assertTrue(css.contains("--deft-bg: light-dark(#FAFAFA, #0D0D0D);"))
        assertTrue(css.contains("--deft-material-blur: none;"))
        // An unparsable accent or a missing wallpaper colour falls back to the default accent.
        val fallback = Palette.resolve(ThemeSettings(accent = "wallpaper"), null, systemDark = false)
        assertEquals(Palette.fitAccent(DeftTokens.defaultAccent).first, fallback.accent)
        assertEquals("light", Palette.colors(fallback).mode)
        // The error hue moves 30 degrees off an accent that is too close.
        assertEquals(20.0, Palette.shiftedError(Oklch(0.6, 0.2, 10.0), 350.0).h, 1e-9)
        assertEquals(200.0, Palette.shiftedError(Oklch(0.6, 0.2, 200.0), 20.0).h, 1e-9)
        assertEquals("#FF000080", Palette.hex(0x80FF0000L))
    }
}
