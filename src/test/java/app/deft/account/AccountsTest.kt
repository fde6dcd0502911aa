package app.deft.account

import android.accounts.AccountManager
import android.content.ComponentName
import android.content.ISyncAdapter
import android.content.ISyncContext
import android.content.Intent
import android.content.SyncResult
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import app.deft.background.SystemFixtures
import app.deft.background.SystemFixtures.app
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeService
import app.deft.bridge.RunContext
import app.deft.catalog.Capability
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder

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

    @Test
    fun twoAccountsSyncingTogetherAreBothHandled() {
        SystemFixtures.install("web:mail", Capability.ACCOUNTS_OWN, name = "Mail")
        SystemFixtures.install("web:notes", Capability.ACCOUNTS_OWN, name = "Notes")
        runBlocking {
            DeftAccounts.add(app, app.repository.getApp("web:mail")!!, "work")
            DeftAccounts.add(app, app.repository.getApp("web:notes")!!, "home")
        }
        // The sync manager reads the adapter's declaration from the service's meta-data and binds
        // the service as the system.
        val info = app.packageManager.getServiceInfo(ComponentName(app, DeftSyncService::class.java), PackageManager.GET_META_DATA)
        val xml = info.loadXmlMetaData(app.packageManager, "android.content.SyncAdapter")
        while (xml.name != "sync-adapter") xml.next()
        val parallel = xml.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "allowParallelSyncs", false)
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        val binder = Robolectric.buildService(DeftSyncService::class.java).create().get().onBind(Intent())
        val adapter = ISyncAdapter.Stub.asInterface(binder)
        val finished = LinkedBlockingQueue<SyncResult>()
        val sync = object : ISyncContext.Stub() {
            override fun sendHeartbeat() = Unit
            override fun onFinished(result: SyncResult) { finished += result }
        }
        // Both accounts are due: at once where parallel syncs are declared, else one after the other.
        for (account in AccountManager.get(app).getAccountsByType(DeftAccounts.accountType(app))) {
            adapter.startSync(sync, DeftAccounts.syncAuthority(app), account, Bundle())
            if (parallel) continue
            assertFalse(finished.poll(10, TimeUnit.SECONDS)!!.syncAlreadyInProgress)
            // The adapter reports the end before its sync thread lets go of the slot.
            Thread.getAllStackTraces().keys.filter { it.name.startsWith("SyncAdapterThread-") }.forEach { it.join(10_000) }
        }
        if (parallel) repeat(2) { assertFalse(finished.poll(10, TimeUnit.SECONDS)!!.syncAlreadyInProgress) }
        val synced = runBlocking { app.repository.observeLog().first() }.filter { it.method == "accounts.sync" }
        assertEquals(setOf("web:mail", "web:notes"), synced.map { it.webAppId }.toSet())
    }
}
