package app.deft.tiles

import android.service.quicksettings.Tile
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.catalog.Capability
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TileTest {
    @After
    fun stop() = SystemFixtures.stopAll()

    @Test
    fun aTileClickReachesTheAppHoldingItsSlot() {
        SystemFixtures.install("web:lamp", Capability.TILES)
        assertEquals(1, TileSlots.claim(app, "web:lamp", "Lamp"))
        TileSlots.update(app, 1, null, null, active = true, opensApp = null)
        val page = SystemFixtures.open(SystemFixtures.bridge(), "web:lamp")
        Robolectric.buildService(DeftTile1::class.java).create().get().onClick()
        SystemFixtures.waitFor { page.events.isNotEmpty() }
        assertEquals("tile.clicked" to """{"active":true}""", page.events.single())
        // A click on a slot no app holds goes nowhere.
        Robolectric.buildService(DeftTile2::class.java).create().get().onClick()
        assertEquals(1, page.events.size)
    }

    @Test
    fun aTileShowsItsHolderOrAPlaceholder() {
        val tile = Robolectric.buildService(DeftTile1::class.java).create().get()
        tile.onStartListening()
        assertEquals("Deft tile 1", tile.qsTile.label)
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        TileSlots.claim(app, "web:lamp", "Lamp")
        tile.onStartListening()
        assertEquals("Lamp", tile.qsTile.label)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
