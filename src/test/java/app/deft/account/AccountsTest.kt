package app.deft.account

import android.accounts.AccountManager
import android.content.Intent
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeService
import app.deft.bridge.RunContext
import app.deft.catalog.Capability
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @After
    fun stop() = SystemFixtures.stopAll()

    private fun BridgeService.call(id: String, method: String, name: String? = null): BridgeOutcome = runBlocking {
        val webApp = app.repository.getApp(id)!!
        val args = JsonObject(if (name == null) emptyMap() else mapOf("name" to JsonPrimitive(name)))
        invoke(webApp, method, args, webApp.origin, false, Capability.BACKGROUND, RunContext.RUN)
    }

    @Test
    fun theAuthenticatorAddsAndListsAnAppsAccount() {
        SystemFixtures.install("web:mail", Capability.ACCOUNTS_OWN, name = "Mail")
        val svc = SystemFixtures.bridge()
        val added = svc.call("web:mail", "accounts.add", "work") as BridgeOutcome.Ok
        assertEquals(JsonPrimitive("work · Mail"), (added.value as JsonObject)["shownAs"])
        val listed = svc.call("web:mail", "accounts.list") as BridgeOutcome.Ok
        assertEquals("""[{"name":"work","periodicSeconds":0}]""", listed.value.toString())
        val accounts = AccountManager.get(app).getAccountsByType(DeftAccounts.accountType(app))
        assertEquals(listOf("work · Mail"), accounts.map { it.name })
        // The framework binds the authenticator only for its own action.
        val binder = Robolectric.buildService(DeftAuthenticatorService::class.java).create().get()
        assertNotNull(binder.onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
        assertNull(binder.onBind(Intent("other")))
    }

    @Test
    fun appsReachOnlyTheirOwnAccounts() {
        SystemFixtures.install("web:mail", Capability.ACCOUNTS_OWN, name = "Mail")
        SystemFixtures.install("web:notes", Capability.ACCOUNTS_OWN, name = "Notes")
        val mail = app.run { runBlocking { repository.getApp("web:mail")!! } }
        val notes = app.run { runBlocking { repository.getApp("web:notes")!! } }
        assertEquals(DeftAccounts.AddResult.Added, DeftAccounts.add(app, mail, "work"))
        assertEquals(DeftAccounts.AddResult.Exists, DeftAccounts.add(app, mail, "work"))
        assertEquals(DeftAccounts.AddResult.Added, DeftAccounts.add(app, notes, "work"))
        assertTrue(DeftAccounts.setPeriodicSync(app, mail, "work", 3600))
        assertEquals(listOf("work" to 3600L), DeftAccounts.list(app, mail))
        assertEquals(listOf("work" to 0L), DeftAccounts.list(app, notes))
        assertTrue(DeftAccounts.remove(app, notes, "work"))
        assertEquals(false, DeftAccounts.remove(app, notes, "work"))
        DeftAccounts.forgetOwner(app, DeftAccounts.owner(mail))
        assertTrue(DeftAccounts.list(app, mail).isEmpty())
    }
}
