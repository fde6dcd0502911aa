package app.deft.background

import android.os.Looper
import app.deft.DeftApp
import app.deft.bridge.BridgeEventSink
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.WebAppEntity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the system tests share: installed apps, grants, a running bridge and a live page. */
object SystemFixtures {
    val app: DeftApp get() = DeftApp.instance

    /** Installs [id] declaring [caps], each granted. */
    fun install(id: String, vararg caps: Capability, name: String = "Lamp") = runBlocking {
        val origin = "https://${id.substringAfter(':')}.example"
        app.database.webApps().upsert(
            WebAppEntity(
                id = id, name = name, startUrl = "$origin/", origin = origin, manifestUrl = "$origin/manifest.json",
                requiredCapabilitiesJson = caps.joinToString(",", "[", "]") { "\"${it.id}\"" },
            ),
        )
        caps.forEach { app.repository.setGrant(id, it, GrantLevel.WHILE_USING) }
    }

    private val started = CopyOnWriteArrayList<ServiceController<*>>()

    /** The bridge service, created as Android would start it; [stopAll] ends it. */
    fun bridge(): BridgeService = Robolectric.buildService(BridgeService::class.java).create().also { started += it }.get()

    /** Ends the services a test started, so none outlives it in the shared static state. */
    fun stopAll() {
        started.forEach { it.destroy() }
        started.clear()
    }

    /** A page of [webAppId] that is open and listening. */
    class Page(override val webAppId: String) : BridgeEventSink {
        val events = CopyOnWriteArrayList<Pair<String, String>>()
        override fun dispatchEvent(event: String, payloadJson: String) {
            events += event to payloadJson
        }
    }

    fun open(service: BridgeService, webAppId: String): Page = Page(webAppId).also { service.registerSink(it) }

    /** Events queued for [webAppId] while no page was open. */
    fun queued(webAppId: String): List<Pair<String, String>> =
        runBlocking { app.database.pendingEvents().forApp(webAppId) }.map { it.event to it.payloadJson }

    /** Polls [done] while background work and the main looper run. */
    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
