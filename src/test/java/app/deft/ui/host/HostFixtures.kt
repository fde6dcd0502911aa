package app.deft.ui.host

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.webkit.JavaScriptReplyProxy
import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.WebAppEntity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the host-side tests share: installed apps, a running bridge service and a page. */
object HostFixtures {
    val app: DeftApp get() = DeftApp.instance

    /** Installs [id] declaring [caps], each granted unless [granted] is false. */
    fun install(
        id: String,
        vararg caps: Capability,
        name: String = "Field Notes",
        granted: Boolean = true,
        slug: String? = null,
        origin: String = "https://${id.substringAfter(':')}.example",
    ): WebAppEntity = runBlocking {
        val row = WebAppEntity(
            id = id, name = name, startUrl = "$origin/", origin = origin, manifestUrl = "$origin/manifest.json",
            requiredCapabilitiesJson = caps.joinToString(",", "[", "]") { "\"${it.id}\"" },
            workspaceSlug = slug,
            tier = if (id.startsWith("bundled:")) "bundled" else "local",
        )
        app.database.webApps().upsert(row)
        if (granted) caps.forEach { app.repository.setGrant(id, it, GrantLevel.WHILE_USING) }
        row
    }

    private val services = CopyOnWriteArrayList<ServiceController<BridgeService>>()

    /** The bridge service as Android starts it; [stopAll] ends it. */
    fun bridge(): BridgeService = Robolectric.buildService(BridgeService::class.java).create().also { services += it }.get()

    fun stopAll() {
        services.forEach { it.destroy() }
        services.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls [done] while background work and the main looper run. */
    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** The first started activity of class [cls] among those [next] hands out. */
    fun started(cls: Class<*>, next: () -> Intent?): Intent =
        generateSequence(next).first { it.component?.className == cls.name }

    /** Opens the host for [intent] and waits until its page is loading. */
    fun openHost(intent: Intent): ActivityScenario<WebViewHostActivity> =
        ActivityScenario.launch<WebViewHostActivity>(intent).also { scenario ->
            waitFor { host(scenario).webView?.let { shadowOf(it).lastLoadedUrl } != null }
        }

    fun host(scenario: ActivityScenario<WebViewHostActivity>): WebViewHostActivity {
        var host: WebViewHostActivity? = null
        scenario.onActivity { host = it }
        return host!!
    }

    /** The page's side of the bridge: frames go to the bridge's message handler, replies are kept. */
    class Page(private val scenario: ActivityScenario<WebViewHostActivity>, private val origin: String) {
        val frames = CopyOnWriteArrayList<JsonObject>()
        private val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                frames += Json.parseToJsonElement(message).jsonObject
            }

            override fun postMessage(arrayBuffer: ByteArray) = Unit
        }

        fun send(frame: String) {
            host(scenario).bridge!!.onWebMessage(frame, origin, true, proxy)
            idle()
        }

        /** The first frame of [type] (with [key] = [value] when given), waiting for it. */
        fun await(type: String, key: String? = null, value: String? = null): JsonObject {
            var found: JsonObject? = null
            waitFor {
                found = frames.firstOrNull {
                    it["type"]?.jsonPrimitive?.content == type && (key == null || it[key]?.jsonPrimitive?.content == value)
                }
                found != null
            }
            return found!!
        }
    }
}
