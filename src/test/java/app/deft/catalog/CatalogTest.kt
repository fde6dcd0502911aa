package app.deft.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest {

    @Test
    fun methodsAndEventsMapToTheirCapabilities() {
        assertEquals(Capability.CONTACTS_READ, BridgeCatalog.capabilityFor("contacts.list"))
        assertEquals(Capability.FILES_WRITE, BridgeCatalog.capabilityFor("files.share"))
        assertNull(BridgeCatalog.capabilityFor("nope.method"))
        // every method of a capability maps back to it
        for (m in BridgeCatalog.methodsFor(Capability.TORCH)) assertEquals(Capability.TORCH, BridgeCatalog.capabilityFor(m))
    }

    @Test
    fun eventsAreDeniedUnlessAGrantCoversThem() {
        val event = BridgeCatalog.allEvents().first()
        val caps = BridgeCatalog.capabilitiesForEvent(event)
        assertTrue(BridgeCatalog.eventAllowed(event, setOf(caps.first())))
        assertFalse(BridgeCatalog.eventAllowed(event, emptySet()))
        assertFalse(BridgeCatalog.eventAllowed("unknown.event", Capability.entries.toSet()))
    }

    @Test
    fun storedIdsMigrate() {
        assertEquals(listOf(Capability.CONTACTS_READ, Capability.CONTACTS_WRITE), Capability.migrateStoredId("contacts"))
        assertEquals(emptyList<Capability>(), Capability.migrateStoredId("storage"))
        assertEquals(listOf(Capability.TORCH), Capability.migrateStoredId(Capability.TORCH.id))
        assertEquals(emptyList<Capability>(), Capability.migrateStoredId("no-such-id"))
    }

    @Test
    fun manifestListsStopAtTheFirstUnknownId() {
        assertEquals(listOf(Capability.TORCH, Capability.TORCH),
            Capability.parseManifestList(listOf(Capability.TORCH.id, Capability.TORCH.id)).getOrThrow())
        val err = Capability.parseManifestList(listOf("bad1", "bad2")).exceptionOrNull()!!
        assertTrue(err.message!!.startsWith("Unknown capability 'bad1'"))
    }

    @Test
    fun onlyDeniedIsNotGranted() {
        assertFalse(GrantLevel.DENIED.isGranted())
        assertTrue(GrantLevel.entries.filter { it != GrantLevel.DENIED }.all { it.isGranted() })
        assertTrue(isUserDenial("DENIED", true))
        assertFalse(isUserDenial("DENIED", false))
    }
}
