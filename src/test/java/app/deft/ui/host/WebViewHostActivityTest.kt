package app.deft.ui.host

import android.Manifest
import android.hardware.biometrics.BiometricManager
import android.util.Base64
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import app.deft.bridge.KeystoreAuth
import app.deft.bridge.OriginNotifications
import app.deft.catalog.Capability
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import app.deft.ui.home.HomeActivity
import app.deft.ui.home.Launchable
import app.deft.ui.home.openLaunchable
import app.deft.ui.keystore.KeystoreAuthActivity
import app.deft.ui.host.HostFixtures.Page
import app.deft.ui.host.HostFixtures.bridge
import app.deft.ui.host.HostFixtures.host
import app.deft.ui.host.HostFixtures.install
import app.deft.ui.host.HostFixtures.openHost
import app.deft.ui.host.HostFixtures.started
import app.deft.ui.host.HostFixtures.waitFor
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class WebViewHostActivityTest {
    @After
    fun stop() = HostFixtures.stopAll()

    @Test
    fun launcherOpensTheAppAtItsOriginWithALiveBridge() {
        val notes = install("web:notes", Capability.DISPLAY)
        val service = bridge()
        AndroidKeyStoreStandIn.install()
        val home = ActivityScenario.launch(HomeActivity::class.java)
        var intent: android.content.Intent? = null
        home.onActivity { activity ->
            runBlocking { openLaunchable(Launchable.Web(notes), activity, HostFixtures.app.repository) }
            intent = started(WebViewHostActivity::class.java) { shadowOf(activity).nextStartedActivity }
        }
        val scenario = openHost(intent!!)
        val hosted = host(scenario)
        assertEquals("https://notes.example/", shadowOf(hosted.webView).lastLoadedUrl)
        assertTrue(service.isLive("web:notes"))

        // The page's client greets the bridge, then calls a granted method that acts on the host.
        val page = Page(scenario, "https://notes.example")
        page.send("""{"type":"hello"}""")
        val ready = page.await("ready")
        assertEquals("web:notes", ready["appId"]!!.jsonPrimitive.content)
        assertTrue(ready["allowed"]!!.jsonArray.any { it.jsonPrimitive.content == "display.keepScreenOn" })
        page.send("""{"type":"invoke","id":"1","method":"display.keepScreenOn","args":{"on":"true"}}""")
        assertEquals("true", page.await("result", "id", "1")["ok"]!!.jsonPrimitive.content)
        assertTrue(hosted.webView!!.keepScreenOn)
    }

    @Test
    fun aTappedNotificationReachesThePageOnceItSubscribes() {
        install("web:notes", Capability.NOTIFICATIONS_POST)
        bridge()
        val payload = """{"id":"n1","action":"open"}"""
        val scenario = openHost(
            WebViewHostActivity.intent(HostFixtures.app, "web:notes", "/inbox")
                .putExtra(OriginNotifications.EXTRA_NOTIFY_EVENT, payload),
        )
        assertEquals("https://notes.example/inbox", shadowOf(host(scenario).webView).lastLoadedUrl)
        val page = Page(scenario, "https://notes.example")
        page.send("""{"type":"hello"}""")
        page.send("""{"type":"subscribe","event":"notify.action","id":"s1"}""")
        val event = page.await("event", "name", "notify.action")
        assertEquals("n1", event["payload"]!!.jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun navigationStaysOnTheOriginAndHandsOtherTargetsOn() {
        install("web:notes")
        install("web:clock", origin = "https://clock.app.deft.internal", name = "Clock")
        val scenario = openHost(WebViewHostActivity.intent(HostFixtures.app, "web:notes", "https://elsewhere.example/x"))
        val hosted = host(scenario)
        // An off-origin start url falls back to the app's own start.
        assertEquals("https://notes.example/", shadowOf(hosted.webView).lastLoadedUrl)
        waitFor { hosted.originIndex.isNotEmpty() }
        val client = shadowOf(hosted.webView).webViewClient
        fun go(url: String) = client.shouldOverrideUrlLoading(hosted.webView!!, request(url))

        assertFalse(go("https://notes.example/page"))
        assertTrue(go("https://clock.app.deft.internal/alarm"))
        val other = shadowOf(hosted).nextStartedActivity
        assertEquals("web:clock", other.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
        assertEquals("https://clock.app.deft.internal/alarm", other.getStringExtra(WebViewHostActivity.EXTRA_URL))
        assertTrue(go("https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(go("javascript:alert(1)"))
    }

    @Test
    fun geolocationIsAllowedOnlyToTheAppsOwnOriginWithTheGrantAndThePermission() {
        install("web:maps", Capability.LOCATION)
        install("web:notes")
        shadowOf(HostFixtures.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = host(openHost(WebViewHostActivity.intent(HostFixtures.app, "web:maps")))
        val notes = host(openHost(WebViewHostActivity.intent(HostFixtures.app, "web:notes")))
        fun answer(host: WebViewHostActivity, origin: String): Boolean {
            var allowed: Boolean? = null
            shadowOf(host.webView).webChromeClient!!.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
            waitFor { allowed != null }
            return allowed!!
        }
        assertTrue(answer(maps, "https://maps.example"))
        assertFalse(answer(maps, "https://tracker.example"))
        assertFalse(answer(notes, "https://notes.example"))
    }

    @Test
    fun keysTheAppMakesSealOpenAndSignItsData() {
        install("web:vault", Capability.KEYSTORE)
        bridge()
        AndroidKeyStoreStandIn.install()
        val page = Page(openHost(WebViewHostActivity.intent(HostFixtures.app, "web:vault")), "https://vault.example")
        page.send("""{"type":"hello"}""")
        fun call(id: String, method: String, args: String): JsonObject {
            page.send("""{"type":"invoke","id":"$id","method":"$method","args":$args}""")
            return page.await("result", "id", id)
        }
        fun value(frame: JsonObject, key: String) = frame["value"]!!.jsonObject[key]!!.jsonPrimitive.content
        val data = Base64.encodeToString("meet at noon".toByteArray(), Base64.NO_WRAP)

        call("1", "keystore.generate", """{"alias":"box","alg":"AES_256"}""")
        val sealed = call("2", "keystore.encrypt", """{"alias":"box","base64":"$data"}""")
        val iv = value(sealed, "iv")
        val ciphertext = value(sealed, "ciphertext")
        assertEquals(data, value(call("3", "keystore.decrypt", """{"alias":"box","iv":"$iv","ciphertext":"$ciphertext"}"""), "base64"))

        val spki = value(call("4", "keystore.generate", """{"alias":"id","alg":"EC_P256"}"""), "publicKeySpki")
        val signature = value(call("5", "keystore.sign", """{"alias":"id","base64":"$data"}"""), "signature")
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(spki, Base64.NO_WRAP))))
        verifier.update(Base64.decode(data, Base64.NO_WRAP))
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)))

        // A key made to need a fingerprint asks before it is used; a refusal leaves the data sealed.
        Shadow.extract<ShadowBiometricManager>(HostFixtures.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        call("6", "keystore.generate", """{"alias":"locked","alg":"AES_256","requireBiometric":"true"}""")
        page.send("""{"type":"invoke","id":"7","method":"keystore.encrypt","args":{"alias":"locked","base64":"$data"}}""")
        var ask: android.content.Intent? = null
        waitFor { ask = shadowOf(HostFixtures.app).nextStartedActivity; ask?.component?.className == KeystoreAuthActivity::class.java.name }
        KeystoreAuth.complete(ask!!.getStringExtra("requestId")!!, false)
        assertEquals("cancelled", page.await("result", "id", "7")["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
