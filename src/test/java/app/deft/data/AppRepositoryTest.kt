package app.deft.data

import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.background.BackgroundRunner
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.webview.CspFlag
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository as DeftApp builds it, on the app's own database. */
@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<DeftApp>()
    private val repo = app.repository

    /** Stores an installed app row the way the consent paths leave it (their manifests stop at the emptied id). */
    private fun install(id: String, vararg caps: Capability, origin: String = "https://$id.example") = runBlocking {
        app.database.webApps().upsert(
            WebAppEntity(id, id.uppercase(), "$origin/", origin, "$origin/manifest.json", capabilityIdsJson(caps.toList())),
        )
    }

    @Test
    fun installedAppsReadBackByIdSlugAndCanonicalOrigin() = runBlocking {
        app.database.webApps().upsert(
            WebAppEntity("myapp:notes", "Notes", "https://n.example/", "https://n.example", "https://n.example/manifest.json",
                """["camera","gone.cap","contacts.read"]""", workspaceSlug = "notes"),
        )
        assertEquals(listOf(Capability.CAMERA, Capability.CONTACTS_READ), repo.getApp("myapp:notes")?.requiredCapabilities)
        assertEquals("myapp:notes", repo.bySlug("notes")?.id)
        assertEquals("myapp:notes", repo.byOrigin("HTTPS://N.example:443")?.id)
        assertNull(repo.byOrigin("https://n.example:8443"))
        // Registering a project goes through its manifest, which stops at the emptied slug pattern.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.ensureWorkspaceApp("notes") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.applyBundledConsent("notes", emptyList(), emptyList()) } }
        assertEquals(listOf("myapp:notes"), repo.allApps().map { it.id })
    }

    @Test
    fun grantsDenialsAndResets() = runBlocking {
        install("a", Capability.CAMERA, Capability.LOCATION, Capability.NET_SOCKETS, Capability.NETWORK_OPEN)
        assertEquals(GrantLevel.DENIED, repo.grantLevel("a", Capability.CAMERA))
        repo.setGrant("a", Capability.CAMERA, GrantLevel.ONCE)
        repo.setGrant("a", Capability.LOCATION, GrantLevel.DENIED)
        assertEquals(GrantLevel.ONCE, repo.grantLevel("a", Capability.CAMERA))
        assertEquals(listOf(Capability.CAMERA), repo.grantedCapabilities("a"))
        assertTrue(repo.deniedByUser("a", Capability.LOCATION))
        repo.setGrant("a", Capability.LOCATION, GrantLevel.DENIED, false)
        assertFalse(repo.deniedByUser("a", Capability.LOCATION))
        // Decided capabilities (granted or denied) are no longer pending.
        assertEquals(listOf(Capability.NET_SOCKETS, Capability.NETWORK_OPEN), repo.pendingWebAppCapabilities("a"))
        repo.setGrant("a", Capability.NET_SOCKETS, GrantLevel.WHILE_USING)
        assertFalse(repo.internetSocketsAllowed("a"))
        repo.setGrant("a", Capability.NETWORK_OPEN, GrantLevel.WHILE_USING)
        assertTrue(repo.internetSocketsAllowed("a"))
        assertEquals(listOf(Capability.CAMERA, Capability.NET_SOCKETS, Capability.NETWORK_OPEN), repo.capabilitiesFor("a"))
        repo.resetGrants("a")
        assertTrue(repo.grantsForApp("a").isEmpty())
    }

    @Test
    fun storedGrantsOfOlderBuildsAreMigrated() = runBlocking {
        install("a")
        app.database.webApps().setRequiredCapabilities("a", """["contacts","camera"]""")
        app.database.grants().upsert(GrantEntity("a", "contacts", "WHILE_USING"))
        app.database.grants().upsert(GrantEntity("a", "camera", "ASK"))
        repo.migrateLegacyIds()
        repo.migrateFirstUseGrants()
        assertEquals(listOf(Capability.CONTACTS_READ, Capability.CONTACTS_WRITE, Capability.CAMERA), repo.declaredCapabilities("a"))
        assertEquals(setOf("camera", "contacts.read", "contacts.write"), repo.grantsForApp("a").map { it.capability }.toSet())
        assertEquals(GrantLevel.WHILE_USING, repo.grantLevel("a", Capability.CAMERA))
    }

    @Test
    fun specialAccessHasOneHolderPerGroup() = runBlocking {
        install("a", Capability.WALLPAPER)
        install("b", Capability.WALLPAPER)
        assertEquals(SpecialGrantResult.Refused, repo.grantSpecial("a", Capability.IME))
        assertEquals(SpecialGrantResult.Granted, repo.grantSpecial("a", Capability.WALLPAPER))
        assertEquals(SpecialGrantResult.HeldBy("A"), repo.grantSpecial("b", Capability.WALLPAPER))
        assertEquals(SpecialGrantResult.Granted, repo.grantSpecial("a", Capability.WALLPAPER))
        assertEquals("a", repo.specialHolder("role-wallpaper"))
        assertEquals(listOf("a"), repo.grantedSpecial().map { it.webAppId })
        repo.setGrant("a", Capability.WALLPAPER, GrantLevel.DENIED, false)
        assertNull(repo.specialHolder("role-wallpaper"))
        assertTrue(repo.grantedSpecial().isEmpty())
        assertEquals(SpecialGrantResult.Granted, repo.grantSpecial("b", Capability.WALLPAPER))
    }

    @Test
    fun consentRowsDecideWhatTheAppMayReach() = runBlocking {
        install("a", Capability.NETWORK_USER, Capability.NETWORK_OPEN, Capability.CAMERA)
        app.database.networkConsent().insertAll(
            listOf(NetworkConsentEntity("a", NetworkConsent.LEGACY), NetworkConsentEntity("a", "https://home.example", NetworkConsent.SOURCE_USER)),
        )
        val a = repo.getApp("a")!!
        // The manifest can't be read, so nothing is declared: the legacy row is rewritten to "recorded".
        assertTrue(repo.networkFor(a).isEmpty())
        assertEquals(listOf(NetworkConsent.RECORDED), app.database.networkConsent().bySource("a", NetworkConsent.SOURCE_MANIFEST))
        repo.setGrant("a", Capability.NETWORK_USER, GrantLevel.WHILE_USING)
        repo.setGrant("a", Capability.NETWORK_OPEN, GrantLevel.WHILE_USING)
        assertEquals(listOf("https://home.example"), repo.networkFor(a))
        val csp = repo.cspPolicyFor(a)
        assertEquals(setOf(CspFlag.OPEN_NETWORK), csp.flags)
        assertEquals(listOf("https://home.example"), csp.connectOrigins)
        // A flagged refusal is the user's own denial; an unflagged one is not.
        install("bundled:b", Capability.CAMERA, Capability.LOCATION)
        repo.refuseConsent(null, "b", listOf(Capability.CAMERA), true)
        repo.refuseConsent(null, "b", listOf(Capability.LOCATION), false)
        assertTrue(repo.deniedByUser("bundled:b", Capability.CAMERA))
        assertFalse(repo.deniedByUser("bundled:b", Capability.LOCATION))
        assertEquals(GrantLevel.DENIED, repo.grantLevel("bundled:b", Capability.LOCATION))
    }

    @Test
    fun logAndQueuedEvents() = runBlocking {
        repo.log("a", "background", Capability.BACKGROUND.id, BackgroundRunner.AUDIT_METHOD, "ok")
        repo.log("a", "background", Capability.BACKGROUND.id, BackgroundRunner.AUDIT_METHOD, "queue_full")
        repo.log("a", "special", "wallpaper", null, "kept")
        repo.logUse("a", "wallpaper.use", "{}")
        assertEquals("wallpaper", repo.observeLog().first().first().capability)
        assertEquals(1, repo.backgroundRunTimes("a", since = 0).size)
        assertTrue(repo.backgroundRunTimes("a", since = System.currentTimeMillis() + 1000).isEmpty())
        assertTrue(repo.lastUsed("a", "wallpaper")!! > 0)
        assertNull(repo.lastUsed("b", "wallpaper"))

        repeat(101) { repo.enqueueEvent("a", "e", "{\"n\":$it}") }
        val queued = repo.drainEvents("a")
        assertEquals(100, queued.size)
        assertEquals("{\"n\":100}", queued.last().payloadJson)
        assertTrue(repo.drainEvents("a").isEmpty())
    }

    @Test
    fun uninstallRemovesWhatBelongsToTheApp() = runBlocking {
        install("a", Capability.CAMERA)
        install("b", Capability.CAMERA)
        for (id in listOf("a", "b")) {
            repo.setGrant(id, Capability.CAMERA, GrantLevel.WHILE_USING)
            repo.enqueueEvent(id, "e", "{}")
            repo.insertAlarm(AlarmEntity("alarm-$id", id, Long.MAX_VALUE, "t", "b", null))
            repo.recordWebLaunch(repo.get(id)!!)
            app.database.networkConsent().insertAll(listOf(NetworkConsentEntity(id, "https://x.example")))
            repo.log(id, "inbound", "camera", null, "ok")
        }
        repo.uninstall("a")
        assertNull(repo.getApp("a"))
        assertTrue(repo.grantsForApp("a").isEmpty())
        assertTrue(repo.alarmsForApp("a").isEmpty())
        assertTrue(repo.drainEvents("a").isEmpty())
        assertTrue(app.database.networkConsent().forApp("a").isEmpty())
        assertEquals(listOf("b"), repo.observeRecentLaunches().first().map { it.webAppId })
        assertEquals(listOf("alarm-b"), repo.pendingAlarms().map { it.id })
        // The audit log keeps the app's rows.
        assertEquals(setOf("a", "b"), repo.observeLog().first().map { it.webAppId }.toSet())
    }
}
