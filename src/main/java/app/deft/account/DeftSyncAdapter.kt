package app.deft.account

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import app.deft.DeftApp
import app.deft.background.BackgroundWake
import app.deft.bridge.AccountsSpec
import app.deft.catalog.Capability
import app.deft.catalog.isGranted
import kotlinx.coroutines.runBlocking

/**
 * The sync adapter: the framework's "time to sync <account>" callback, routed back into the
 * *owning* app as a `sync` lifecycle event.
 */
class DeftSyncAdapter(context: Context) : AbstractThreadedSyncAdapter(context, true, false) {

    override fun onPerformSync(
        account: Account,
        extras: Bundle?,
        authority: String?,
        provider: ContentProviderClient?,
        syncResult: SyncResult,
    ) {
        val appContext = context.applicationContext
        // Syncs for any other authority are ignored; only Deft's own authority carries owner
        // events.
        if (authority != DeftAccounts.syncAuthority(appContext)) return

        // An account missing its description, origin or name cannot be routed to an owner, so the
        // sync is dropped.
        val user = DeftAccounts.describe(appContext, account) ?: return
        val owner = user.origin ?: return
        val appName = user.name ?: return

        // onPerformSync already runs on the adapter's own worker thread, so blocking here for
        // repository calls does not stall the main thread.
        runBlocking {
            val repo = DeftApp.instance.repository
            // No longer-installed (or ungranted) owner = an orphaned account; prune it rather
            // than leave an entry whose sync can never be honoured.
            val app = repo.allApps().firstOrNull { DeftAccounts.owner(it) == owner }
            if (app == null || !repo.grantLevel(app.id, Capability.ACCOUNTS_OWN).isGranted()) {
                DeftAccounts.forgetOwner(appContext, owner)
                return@runBlocking
            }

            // Only wake the owner if it declared a handler for the sync event.
            val allowed = BackgroundWake.targets(repo, "sync", app.id).isNotEmpty()
            // The attempt is logged whether or not a handler exists, marked not_declared when none
            // does.
            repo.log(
                app.id,
                kind = "sync",
                capability = Capability.ACCOUNTS_OWN.id,
                goal = "accounts.sync",
                outcome = if (allowed) "ok" else "not_declared",
            )
            if (allowed) BackgroundWake.wake(appContext, "sync", AccountsSpec.syncPayload(appName), app.id)
        }
    }
}
