package app.deft.workspace

import androidx.test.core.app.ApplicationProvider
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.data.WebAppEntity
import app.deft.registry.DeftDependency
import app.deft.webview.CspBuilder
import app.deft.webview.CspPolicy
import app.deft.webview.LocalOriginPathHandler
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Project storage on the device, as DeftApp sets it up: overlays, history, deps, migration, serving. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = ApplicationProvider.getApplicationContext<DeftApp>()

    private fun dir(vararg files: Pair<String, String>): File = Files.createTempDirectory("app").toFile().also { d ->
        files.forEach { (p, t) -> File(d, p).apply { parentFile?.mkdirs() }.writeText(t) }
    }

    @Test
    fun overlayEditsLayOverTheBaseUntilTheBaseMovesUnderThem() {
        val base = dir("index.html" to "base", "app.js" to "js", "manifest.json" to "{}")
        val overlay = OverlayStore.dir(app, "bundled:demo")
        val baseHash = OverlayStore.sha256(File(base, "index.html"))
        OverlayStore.writeFile(overlay, "index.html", "mine".toByteArray(), baseHash, "1.0")
        OverlayStore.writeFile(overlay, "manifest.json", "{\"v\":2}".toByteArray(), OverlayStore.sha256(File(base, "manifest.json")), "1.0")
        OverlayStore.deletePath(overlay, "./app.js", "1.0")

        val tree = MergedAppTree.of(app, base, "bundled:demo")
        assertEquals(listOf("index.html", "manifest.json"), tree.files().keys.toList())
        assertEquals("mine", tree.resolve("index.html")!!.readText())
        assertEquals(File(overlay, "manifest.json"), tree.manifestFile())
        assertNull(tree.resolve("app.js"))
        assertNull(tree.resolve("../index.html"))
        assertNull(OverlayStore.firstConflict(base, overlay))

        // The packaged file changes under the edit: a conflict until the owner picks a side.
        File(base, "index.html").writeText("update")
        assertEquals("index.html", OverlayStore.firstConflict(base, overlay))
        OverlayStore.keepMine(base, overlay, "index.html")
        assertNull(OverlayStore.firstConflict(base, overlay))
        File(base, "manifest.json").writeText("{}\n")
        assertEquals("manifest.json", OverlayStore.firstConflict(base, overlay))
        OverlayStore.takeUpstream(overlay, "manifest.json")
        assertNull(OverlayStore.firstConflict(base, overlay))
        assertEquals("{}\n", tree.manifestFile().readText())
        OverlayStore.reset(overlay)
        assertEquals(setOf("index.html", "app.js", "manifest.json"), tree.files().keys)
    }

    @Test
    fun undoRestoresTheFilesOfTheLastSession() {
        val root = dir("a.txt" to "v1")
        AppHistory.remember(app, root, "a.txt", "s1")
        File(root, "a.txt").writeText("v2")
        AppHistory.remember(app, root, "a.txt", "s1") // only the first touch in a session counts
        File(root, "a.txt").writeText("v3")
        AppHistory.remember(app, root, "new.txt", "s1")
        File(root, "new.txt").writeText("n")
        assertEquals("restored 2 file(s) from s1", AppHistory.undo(app, root))
        assertEquals("v1", File(root, "a.txt").readText())
        assertFalse(File(root, "new.txt").exists())
        assertEquals("nothing to undo", AppHistory.undo(app, root))
        assertThrows(IllegalArgumentException::class.java) { AppHistory.remember(app, root, "../x", "s2") }
    }

    @Test
    fun historyInOneWorkspaceKeepsTheSnapshotsOfAnother() {
        val first = dir("a.txt" to "v1")
        AppHistory.remember(app, first, "a.txt", "s1")
        File(first, "a.txt").writeText("v2")
        val second = dir("b.txt" to "b1")
        AppHistory.remember(app, second, "b.txt", "s1")
        assertEquals("restored 1 file(s) from s1", AppHistory.undo(app, first))
        assertEquals("v1", File(first, "a.txt").readText())
    }

    @Test
    fun dependencyStoreKeepsOnlyBytesMatchingTheirHash() {
        val bytes = "export const x = 1;".toByteArray()
        val sri = DepStore.sri("sha384", bytes)
        DepStore.store(app, sri, bytes)
        val store = DepStore.root(app)
        assertTrue(DepStore.has(store, sri))
        val e = assertThrows(IllegalArgumentException::class.java) {
            DepStore.store(app, DepStore.sri("sha384", "other".toByteArray()), bytes)
        }
        assertTrue(e.message!!.startsWith("bytes do not match"))
        assertThrows(IllegalArgumentException::class.java) { DepStore.storeName("sha256-AAAA") }
        // Only a declared, hashed dependency is served.
        val dep = DeftDependency("https://esm.sh/x.js", sri)
        assertEquals(DepStore.fileIn(store, sri), DepStore.lookup(store, listOf(dep), "esm.sh/x.js"))
        assertNull(DepStore.lookup(store, listOf(dep), "esm.sh/y.js"))
        assertNull(DepStore.lookup(store, listOf(dep.copy(integrity = null)), "esm.sh/x.js"))
        assertEquals("{\"imports\":{\"https://esm.sh/\":\"/_deft/deps/esm.sh/\"}}", DepStore.importMap(store, listOf(dep)))
    }

    @Test
    fun legacyManifestsAreRewrittenToTheStructuredForm() {
        val root = dir(
            "old/manifest.json" to """{"short_name":"Old app","start_url":"./main.html","requiredCapabilities":["contacts","storage"],"network":["https://api.example.com"],"theme_color":"#000"}""",
            "new/manifest.json" to """{"deft":1,"requiredCapabilities":["contacts"]}""",
        )
        StorageMigration.rewriteLegacyManifests(root)
        val m = JSONObject(File(root, "old/manifest.json").readText())
        assertEquals(1, m.getInt("deft"))
        assertEquals("old", m.getString("id"))
        assertEquals("Old app", m.getString("name"))
        assertEquals("./main.html", m.getString("start_url"))
        val caps = m.getJSONArray("capabilities")
        assertEquals(listOf(Capability.CONTACTS_READ.id, Capability.CONTACTS_WRITE.id), (0 until caps.length()).map { caps.getJSONObject(it).getString("id") })
        assertEquals("https://api.example.com", m.getJSONArray("network").getString(0))
        assertEquals("#000", m.getString("theme_color"))
        assertFalse(m.has("requiredCapabilities") || m.has("short_name"))
        assertEquals("""{"deft":1,"requiredCapabilities":["contacts"]}""", File(root, "new/manifest.json").readText())
    }

    @Test
    fun anOldCanvasWithoutAnIndexIsCopiedAgainAtTheNextLaunch() {
        StorageMigration.canvasRoot(app).deleteRecursively()
        val old = File(app.filesDir, "home-canvas/main.js").apply { parentFile?.mkdirs() }
        old.writeText("v1")
        StorageMigration.run(app)
        old.writeText("v2")
        assertTrue(StorageMigration.run(app).canvasMoved)
        assertEquals("v2", File(StorageMigration.canvasRoot(app), "main.js").readText())
    }

    @Test
    fun bundledSyncDropsAppsTheApkNoLongerShips() {
        val stale = BundledApps.dir(app, "gone").apply { mkdirs() }
        File(stale, "index.html").writeText("x")
        val id = BundledApps.webAppId("gone")
        assertEquals("gone", BundledApps.idFromWebAppId(id))
        assertNull(BundledApps.idFromWebAppId("myapp:gone"))
        runBlocking { app.database.webApps().upsert(WebAppEntity(id, "Gone", "", BundledApps.origin("gone"), "", "[]", tier = "bundled")) }
        BundledApps.sync(app, app.repository)
        assertFalse(stale.exists())
        val deadline = System.currentTimeMillis() + 5_000
        while (runBlocking { app.repository.getApp(id) } != null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNull(runBlocking { app.repository.getApp(id) })
    }

    @Test
    fun refusedRequestsStillCarryTheAppPolicy() {
        val policy = CspPolicy(connectOrigins = listOf("https://api.example.com"))
        val handler = LocalOriginPathHandler(dir("index.html" to "<p>x</p>"), policy)
        val r = handler.handle("a/../index.html")!!
        assertEquals(404, r.statusCode)
        assertEquals(CspBuilder.build(policy), r.responseHeaders["Content-Security-Policy"])
        assertEquals("nosniff", r.responseHeaders["X-Content-Type-Options"])
        assertEquals("max-age=0", r.responseHeaders["Cache-Control"])
    }
}
